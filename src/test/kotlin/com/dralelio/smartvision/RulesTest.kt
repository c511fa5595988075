/*
 * Checks, without the Android host, the rules the session depends on: language choice from a
 * system code, Russian plural forms, server address normalization, and the client's hold on
 * requests once the server reports the account suspended. The suspension test makes real calls to
 * a local StubServer and reads its request log.
 */
package com.dralelio.smartvision

import com.dralelio.smartvision.data.AuthStore
import com.dralelio.smartvision.data.api.ApiClient
import com.dralelio.smartvision.data.api.ApiSuspended
import com.dralelio.smartvision.data.api.AuthApi
import com.dralelio.smartvision.data.api.bootstrap
import com.dralelio.smartvision.data.api.whoami
import com.dralelio.smartvision.i18n.I18n
import com.dralelio.smartvision.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules the session rests on, checked without the Android host. */
class RulesTest {
    @Test fun languageFromTheSystemCode() {
        // A missing code and " uk_UA " (padded, with a region) both give ru, while pt_BR gives en.
        assertEquals("ru", I18n.langFromCode(null))
        assertEquals("ru", I18n.langFromCode(" uk_UA "))
        assertEquals("en", I18n.langFromCode("pt_BR"))
        // After an earlier sign-in, ru is expected even though the system code is "de".
        assertEquals("ru", I18n.defaultLang(hadSignIn = true, systemCode = "de"))
    }

    @Test fun russianPluralForms() {
        // These forms cover the teens rule: 1 and 21 take "one", and 2 and 22 take "few", but 11,
        // 12 and 111 take "many".
        val forms = listOf(1L, 2L, 5L, 11L, 12L, 21L, 22L, 111L).map { I18n.ruForm(it, "one", "few", "many") }
        assertEquals(listOf("one", "few", "many", "many", "many", "one", "few", "many"), forms)
    }

    @Test fun serverAddressIsNormalized() {
        // With no scheme, https is added, and the spaces and trailing slash are dropped.
        assertEquals("https://host.example", AuthStore.normalizeUrl("  host.example/ "))
        // An explicit http scheme, port and path are kept, and only the repeated trailing slashes
        // go.
        assertEquals("http://10.0.0.1:8080/portal", AuthStore.normalizeUrl("http://10.0.0.1:8080/portal//"))
    }

    @Test fun paymentRequiredHoldsAllButExemptPaths() {
        StubServer().use { stub ->
            val grant = kotlinx.coroutines.runBlocking { AuthApi.login(stub.url, "debtor", "secret", "i", "d") }
            // The token is handed over as a lambda, so the client asks for it on each request.
            val api = ApiClient(stub.url, { grant.token })
            assertThrows(ApiSuspended::class.java) { kotlinx.coroutines.runBlocking { api.get("/api/cameras/") } }
            assertTrue(api.suspended)
            // Snapshot of the log size, so the next assertion can show that the held call sent
            // nothing.
            val sent = stub.log.size
            // Held on the phone: the server is not asked again within the minute.
            assertThrows(ApiSuspended::class.java) { kotlinx.coroutines.runBlocking { api.get("/api/objects/") } }
            assertEquals(sent, stub.log.size)
            // Exempt paths still go out.
            assertEquals("debtor", kotlinx.coroutines.runBlocking { api.whoami() }.username)
            // The bootstrap still goes out and reports the account as suspended.
            assertTrue(kotlinx.coroutines.runBlocking { api.bootstrap() }.me.suspended)
            api.clearSuspended()
            assertFalse(api.suspended)
        }
    }
}
