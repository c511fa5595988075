/*
 * Holds one composable lambda per shell screen: tracking, reports, users, billing and alerts. Each
 * lambda has the four-argument content shape a navigation destination takes: animated scope,
 * back-stack entry, composer and change flags. Every lambda ignores the scope and the entry and
 * calls its screen with default arguments, so no route data reaches a screen. The lambdas are
 * built once, when the class is initialized, and kept in static fields, so the same instances are
 * handed out on every composition.
 */
package com.dralelio.smartvision.ui.nav;

import androidx.compose.animation.AnimatedContentScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.navigation.NavBackStackEntry;

import com.dralelio.smartvision.ui.alerts.AlertsScreenKt;
import com.dralelio.smartvision.ui.billing.BillingScreenKt;
import com.dralelio.smartvision.ui.reports.ReportsScreenKt;
import com.dralelio.smartvision.ui.tracking.TrackingScreenKt;
import com.dralelio.smartvision.ui.users.UsersScreenKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;

/* Navigation destinations of the app shell, one composable lambda per screen. */
public final class ComposableSingletons$AppShellKt {
    /**
     * Shared instance through which the getters are reached; the getters read static fields, so
     * any instance would return the same lambdas.
     */
    public static final ComposableSingletons$AppShellKt INSTANCE = new ComposableSingletons$AppShellKt();

    /**
     * composableLambdaInstance wraps the body under a fixed integer key; the body captures
     * nothing, so this one instance serves every use of the tracking destination.
     */
    public static Function4<AnimatedContentScope, NavBackStackEntry, Composer, Integer, Unit> lambda_1 = (Function4) ComposableLambdaKt.composableLambdaInstance(-171950044, false, new Function4<AnimatedContentScope, NavBackStackEntry, Composer, Integer, Unit>() {
        @Override
        public Unit invoke(AnimatedContentScope animatedContentScope, NavBackStackEntry navBackStackEntry, Composer composer, Integer num) {
            // The generic Function4 entry point receives the change flags boxed; it unboxes them,
            // runs the typed overload and returns Unit as the interface requires.
            invoke(animatedContentScope, navBackStackEntry, composer, num.intValue());
            return Unit.INSTANCE;
        }

        public final void invoke(AnimatedContentScope composable, NavBackStackEntry it, Composer composer, int i) {
            // In the Compose calling convention the last argument is a defaults mask: 1 marks the
            // first parameter as defaulted, so the null is ignored and the screen uses its own
            // default, while 0 passes no change flags.
            TrackingScreenKt.TrackingScreen(null, composer, 0, 1);
        }
    });

    public static Function4<AnimatedContentScope, NavBackStackEntry, Composer, Integer, Unit> lambda_2 = (Function4) ComposableLambdaKt.composableLambdaInstance(-323627166, false, new Function4<AnimatedContentScope, NavBackStackEntry, Composer, Integer, Unit>() {
        @Override
        public Unit invoke(AnimatedContentScope animatedContentScope, NavBackStackEntry navBackStackEntry, Composer composer, Integer num) {
            invoke(animatedContentScope, navBackStackEntry, composer, num.intValue());
            return Unit.INSTANCE;
        }

        public final void invoke(AnimatedContentScope composable, NavBackStackEntry it, Composer composer, int i) {
            ReportsScreenKt.ReportsScreen(null, composer, 0, 1);
        }
    });

    public static Function4<AnimatedContentScope, NavBackStackEntry, Composer, Integer, Unit> lambda_3 = (Function4) ComposableLambdaKt.composableLambdaInstance(-702819971, false, new Function4<AnimatedContentScope, NavBackStackEntry, Composer, Integer, Unit>() {
        @Override
        public Unit invoke(AnimatedContentScope animatedContentScope, NavBackStackEntry navBackStackEntry, Composer composer, Integer num) {
            invoke(animatedContentScope, navBackStackEntry, composer, num.intValue());
            return Unit.INSTANCE;
        }

        public final void invoke(AnimatedContentScope composable, NavBackStackEntry it, Composer composer, int i) {
            UsersScreenKt.UsersScreen(null, composer, 0, 1);
        }
    });

    public static Function4<AnimatedContentScope, NavBackStackEntry, Composer, Integer, Unit> lambda_4 = (Function4) ComposableLambdaKt.composableLambdaInstance(-1123088919, false, new Function4<AnimatedContentScope, NavBackStackEntry, Composer, Integer, Unit>() {
        @Override
        public Unit invoke(AnimatedContentScope animatedContentScope, NavBackStackEntry navBackStackEntry, Composer composer, Integer num) {
            invoke(animatedContentScope, navBackStackEntry, composer, num.intValue());
            return Unit.INSTANCE;
        }

        public final void invoke(AnimatedContentScope composable, NavBackStackEntry it, Composer composer, int i) {
            // Mask 3 is binary 11, marking both leading parameters as defaulted, which is why both
            // are passed as null.
            BillingScreenKt.BillingScreen(null, null, composer, 0, 3);
        }
    });

    public static Function4<AnimatedContentScope, NavBackStackEntry, Composer, Integer, Unit> lambda_5 = (Function4) ComposableLambdaKt.composableLambdaInstance(-1198927480, false, new Function4<AnimatedContentScope, NavBackStackEntry, Composer, Integer, Unit>() {
        @Override
        public Unit invoke(AnimatedContentScope animatedContentScope, NavBackStackEntry navBackStackEntry, Composer composer, Integer num) {
            invoke(animatedContentScope, navBackStackEntry, composer, num.intValue());
            return Unit.INSTANCE;
        }

        public final void invoke(AnimatedContentScope composable, NavBackStackEntry it, Composer composer, int i) {
            // Alerts uses the same one-parameter form as tracking, reports and users, so its mask
            // is 1.
            AlertsScreenKt.AlertsScreen(null, composer, 0, 1);
        }
    });

    /**
     * Each getter returns its static field as read at call time.
     */
    public final Function4<AnimatedContentScope, NavBackStackEntry, Composer, Integer, Unit> getLambda_1$app_release() {
        return lambda_1;
    }

    public final Function4<AnimatedContentScope, NavBackStackEntry, Composer, Integer, Unit> getLambda_2$app_release() {
        return lambda_2;
    }

    public final Function4<AnimatedContentScope, NavBackStackEntry, Composer, Integer, Unit> getLambda_3$app_release() {
        return lambda_3;
    }

    public final Function4<AnimatedContentScope, NavBackStackEntry, Composer, Integer, Unit> getLambda_4$app_release() {
        return lambda_4;
    }

    public final Function4<AnimatedContentScope, NavBackStackEntry, Composer, Integer, Unit> getLambda_5$app_release() {
        return lambda_5;
    }
}
