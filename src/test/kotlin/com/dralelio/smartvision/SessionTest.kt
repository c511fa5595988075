/*
 * Drives DralelioApp's session jobs (signIn, start and signOut) against a StubServer under
 * Robolectric. It observes the app.auth states through awaitAuth and what app.store keeps. Before
 * each test, setup waits for the app's first start to reach SignedOut, so that a test's own start
 * or sign-in runs on its own. Several tests change the stub's rows or the stored data and then
 * call app.start() again to see how a resumed session reacts.
 */
package com.dralelio.smartvision

import com.dralelio.smartvision.data.api.AuthApi
import com.dralelio.smartvision.data.api.LoginError
import com.dralelio.smartvision.data.api.ServerConfig
import com.dralelio.smartvision.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The session jobs of DralelioApp against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val stub = StubServer()

    @Before fun firstStartEnds() { awaitAuth<Auth.SignedOut>() }

    @After fun stop() = stub.close()

    @Test fun signInReachesReadyWithTheBootstrap() {
        // The address is given with a trailing slash, and the store must keep it without one.
        await { app.signIn(stub.url + "/", "operator", "secret") }
        val ready = awaitAuth<Auth.Ready>()
        assertEquals("Северный парк", ready.boot.me.accountName)
        assertEquals(stub.url, app.store.serverUrl)
        assertNotNull(app.store.token())
        assertFalse(app.suspended.value)
    }

    @Test fun wrongPasswordGivesTheErrorAndSavesNothing() {
        val e = assertThrows(LoginError::class.java) { await { app.signIn(stub.url, "operator", "wrong") } }
        assertEquals(LoginError.Kind.BadCredentials, e.kind)
        // A failed sign-in stores nothing: no token, no user, and the stub's address does not
        // replace the saved one.
        assertNull(app.store.token())
        assertEquals("", app.store.lastUser)
        assertEquals("https://server.example", app.store.serverUrl)
    }

    @Test fun savedTokenResumesTheSessionAtStart() {
        // The token is obtained straight from AuthApi, which bypasses the app, to stand for a
        // session saved in an earlier run.
        val grant = await { AuthApi.login(stub.url, "operator", "secret", "install-1", "Phone") }
        app.setServerUrl(stub.url)
        app.store.saveToken(grant.token, grant.expiresAtSec, grant.refreshBeforeSec)
        app.start()
        assertEquals("operator", awaitAuth<Auth.Ready>().boot.me.username)
        // Only the login above appears in the log, so start resumed with the saved token rather
        // than signing in again.
        assertEquals(1, stub.log.count { it == "POST /api/mobile/login/" })
    }

    @Test fun revokedTokenSignsOutWithItsText() {
        await { app.signIn(stub.url, "operator", "secret") }
        awaitAuth<Auth.Ready>()
        // Another phone disconnects this one.
        stub.rows("sessions").single { it.getString("token") == app.store.token() }.put("revoked", true)
        app.start()
        val out = awaitAuth<Auth.SignedOut>()
        assertEquals("Этот телефон отключён от учётной записи. Войдите заново.", out.message)
        // The token is cleared, but the username is kept in the signed-out state.
        assertEquals("operator", out.username)
        assertNull(app.store.token())
    }

    @Test fun suspendedAccountSetsSuspended() {
        await { app.signIn(stub.url, "debtor", "secret") }
        assertTrue(awaitAuth<Auth.Ready>().boot.me.suspended)
        assertTrue(app.suspended.value)
    }

    @Test fun legacyCredentialsMigrateToATokenAndDropThePassword() {
        // Stores credentials in the older ServerConfig form, with no token, for start() to find.
        ServerConfig(app).save(stub.url, "operator", "secret")
        app.start()
        assertEquals("operator", awaitAuth<Auth.Ready>().boot.me.username)
        assertNotNull(app.store.token())
        assertNull(app.store.legacyCredentials())
        // The migration blanks the stored password while keeping the user in the store.
        assertEquals("", ServerConfig(app).load().password)
        assertEquals("operator", app.store.lastUser)
    }

    @Test fun signOutRevokesTheTokenOnTheServer() {
        await { app.signIn(stub.url, "operator", "secret") }
        awaitAuth<Auth.Ready>()
        // Read before signOut, because signing out clears the stored token.
        val token = app.store.token()
        app.signOut()
        awaitAuth<Auth.SignedOut>()
        // The logout request can still be in flight after SignedOut, so this polls the log every
        // 20 ms within await's limit.
        await { while (stub.log.none { it == "POST /api/mobile/logout/" }) kotlinx.coroutines.delay(20) }
        assertTrue(stub.rows("sessions").single { it.getString("token") == token }.getBoolean("revoked"))
    }
}
