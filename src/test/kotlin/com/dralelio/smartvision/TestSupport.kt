package com.dralelio.smartvision

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The real Application that Robolectric created for the running test. */
val app: DralelioApp get() = ApplicationProvider.getApplicationContext()

/** Runs [block] to its end, failing after [ms]. */
fun <T> await(ms: Long = 60_000, block: suspend () -> T): T = runBlocking { withTimeout(ms) { block() } }

/**
 * For a check that something did not happen: lets a second of real time pass for the stand-in's
 * replies, running the main looper where the app's work resumes.
 */
fun settle() = repeat(20) { Thread.sleep(50); org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle() }

/** Waits until the session reaches a state of type [A]. */
inline fun <reified A : Auth> awaitAuth(): A = await { app.auth.first { it is A } } as A

/** Signs in against [stub] through DralelioApp and waits for the shell's data. */
fun signIn(stub: com.dralelio.smartvision.stubs.StubServer, user: String = "operator") {
    // Toasts outlive a test; an old one must not pass for the next test's.
    com.dralelio.smartvision.ui.components.Toasts.items.value.forEach { com.dralelio.smartvision.ui.components.Toasts.dismiss(it.id) }
    await { app.signIn(stub.url, user, "secret") }
    awaitAuth<Auth.Ready>()
}

/** The host's part: Robolectric's default network lacks the internet capability a phone has. */
fun deviceOnline() {
    val cm = app.getSystemService(android.net.ConnectivityManager::class.java)!!
    val caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
    org.robolectric.Shadows.shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
    org.robolectric.Shadows.shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** Opens the section [key] from the shell's bar, or from the "more" popover when the bar has no room for it. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.openSection(key: String) {
    val s = com.dralelio.smartvision.ui.nav.SECTIONS.first { it.key == key }
    val more = com.dralelio.smartvision.i18n.tr("Ещё")
    waitUntil(30_000) { onAllNodesWithText(more).fetchSemanticsNodes().isNotEmpty() }
    val tab = hasContentDescription(s.bar) and hasClickAction()
    if (onAllNodes(tab).fetchSemanticsNodes().isNotEmpty()) onNode(tab).performClick()
    else { onNodeWithText(more).performClick(); onNodeWithText(s.label).performClick() }
}

/**
 * The user's side of the system "save as" dialog that the app opened on [activity]: checks that it
 * asks to create a document, picks a place, and gives the request and what the app then writes there.
 */
fun saveDocument(activity: android.app.Activity): Pair<android.content.Intent, java.io.ByteArrayOutputStream> {
    val screen = org.robolectric.Shadows.shadowOf(activity)
    val request = screen.nextStartedActivityForResult
    org.junit.Assert.assertEquals(android.content.Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
    val place = android.net.Uri.parse("content://documents/saved")
    val out = java.io.ByteArrayOutputStream()
    org.robolectric.Shadows.shadowOf(activity.contentResolver).registerOutputStream(place, out)
    screen.receiveResult(request.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(place))
    return request.intent to out
}
