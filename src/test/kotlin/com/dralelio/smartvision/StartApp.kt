/*
 * A runnable start of the app under Robolectric with native graphics. It signs the seed user in
 * through the real form, then saves a PNG of the screen and prints every text in the semantics
 * tree. The order of steps matters. It waits for the first start to end signed out, gives the host
 * network the internet capability, and points the app at the stub before MainActivity launches, so
 * that the form signs in there. The test asserts nothing, and it fails only if the shell does not
 * appear within 60 s.
 */
package com.dralelio.smartvision

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.core.view.drawToBitmap
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.dralelio.smartvision.i18n.tr
import com.dralelio.smartvision.stubs.StubServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start: Robolectric hosts the app. The stand-in server runs, MainActivity launches, the seed
 * user signs in through the form, and what the user then sees is written to target/start.png and
 * printed as the texts on screen. Run with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        StubServer().use { stub ->
            awaitAuth<Auth.SignedOut>()
            // Without this, Robolectric's default network lacks the internet capability a phone
            // has.
            deviceOnline()
            app.setServerUrl(stub.url)
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                val fields = rule.onAllNodes(hasSetTextAction())
                // The fields are taken by position: the second and third get the user and
                // password, so a change in the form's field order breaks this.
                fields[1].performTextInput("operator")
                fields[2].performTextInput("secret")
                rule.onNodeWithText(tr("Войти")).performClick()
                // The shell's "more" label appearing marks a finished sign-in, and the test allows
                // 60 s for it.
                rule.waitUntil(60_000) { rule.onAllNodesWithText(tr("Ещё")).fetchSemanticsNodes().isNotEmpty() }
                // The path is relative to the working directory the test runs in.
                val shot = File("target/start.png")
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    // PNG is lossless, so the quality argument of 100 has no effect.
                    shot.outputStream().use { view.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                println("Screenshot: ${shot.absolutePath}")
                println("On screen:")
                // The unmerged tree gives each node's own text, rather than texts merged into
                // their clickable parents.
                rule.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
                    fun walk(n: androidx.compose.ui.semantics.SemanticsNode) {
                        // Nodes without a Text property yield null and print nothing, while a node
                        // with several texts prints each on its own line.
                        n.config.getOrElseNullable(SemanticsProperties.Text) { null }?.forEach { println("  ${it.text}") }
                        // Walks the tree depth first, so texts print in the tree's order.
                        n.children.forEach(::walk)
                    }
                    walk(root)
                }
            }
        }
    }
}
