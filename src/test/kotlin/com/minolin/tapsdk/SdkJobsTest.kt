/*
 * Checks the SDK's work with the orchestrator page: the load URL and WebView settings, reloading
 * for another user, placement readiness, user data sent as JavaScript calls, page events passed to
 * the app's callbacks, and app state sent to the page. Each test starts its own TestApp.
 */
package com.minolin.tapsdk

import android.content.ComponentCallbacks2
import android.os.Looper
import android.webkit.WebView
import app.webview2.TapWebChromeClient
import app.webview2.TapWebViewClient
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRReward
import host.AppStartup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SdkJobsTest {

    @Test
    fun initializeLoadsTheOrchestratorPageWithTheBridge() {
        val app = TestApp().start("user 7&x=1")
        val view: WebView = app.orchestrator.orcaWebView
        val url = app.page.lastLoadedUrl
        assertTrue(url, url.startsWith("https://sdk-orchestrator.minolin.com/?api_token=token-1&"))
        // The user is URL-encoded: space becomes %20, & becomes %26 and = becomes %3D, so user
        // 7&x=1 reads user%207%26x%3D1. The device identifier comes last and is empty here.
        assertTrue(url, url.contains("&user_identifier=user%207%26x%3D1&display_dimensions=") && url.endsWith("&device_identifier="))
        // Multiple windows are enabled so that the page can open the child window that presented
        // content loads in.
        assertTrue(view.settings.javaScriptEnabled && view.settings.domStorageEnabled && view.settings.supportMultipleWindows())
        assertTrue(app.page.webViewClient is TapWebViewClient && app.page.webChromeClient is TapWebChromeClient)
    }

    @Test
    fun pageReadyCallsBackAndAnotherUserReloads() {
        val app = TestApp().start("user-1")
        assertEquals("ready", app.events.first())
        val first = app.orchestrator.orcaWebView

        // An init payload that names a different user makes the SDK build a new WebView and load
        // it for that user.
        app.bridge.onAppInitialized("""{"b":"user-2"}""")
        app.idle()
        app.loaded()
        assertTrue(app.orchestrator.orcaWebView !== first)
        assertTrue(app.page.lastLoadedUrl.contains("&user_identifier=user-2&"))
        assertEquals(3, app.events.count { it == "ready" })
        assertTrue(TestApp.shadow(first).wasDestroyCalled())

        // With no b in the payload, the reloaded URL carries an empty user_identifier.
        app.bridge.onAppInitialized("{}")
        app.idle()
        app.loaded().loaded()
        assertTrue(app.page.lastLoadedUrl, app.page.lastLoadedUrl.contains("&user_identifier=&"))
    }

    @Test
    fun placementsBecomeShowableAndUnavailable() {
        val app = TestApp().start()
        val placement = """{"tag":"bonus-tag"}"""
        app.bridge.onPlacementReady(placement)
        assertTrue(MinoLin.canShowContentForPlacement("bonus-tag", app))

        app.bridge.onPlacementUnavailable(placement)
        assertFalse(MinoLin.canShowContentForPlacement("bonus-tag", app))
        // Unavailability also reaches the error callback, with code 2000.
        assertEquals(2000, (app.events.last() as TRError).code)
    }

    @Test
    fun userIdentifierAndAttributesReachThePage() {
        val app = TestApp().start()
        MinoLin.setUserIdentifier("o'neil")
        // A single quote is escaped with a backslash inside the single-quoted argument, so o'neil
        // becomes 'o\'neil'.
        assertEquals("updateCurrentUser('o\\'neil')", app.page.calls.last())

        MinoLin.sendUserAttributes(hashMapOf("level" to 3), app)
        assertEquals("sendUserAttributes('{\"level\":3}')", app.page.calls.last())

        val sent = app.page.calls.size
        MinoLin.setUserIdentifier("")
        // After an empty identifier, only one of these two calls reaches the page, and the last
        // event is error 1001.
        MinoLin.sendUserAttributes(hashMapOf("level" to 4), app)
        assertEquals(1001, (app.events.last() as TRError).code)
        assertEquals(sent + 1, app.page.calls.size)
    }

    @Test
    fun showContentForPlacementSendsBothForms() {
        val app = TestApp().start()
        MinoLin.showContentForPlacement("missing-tag", app.activity.application)
        assertEquals("showContentForPlacement('missing-tag')", app.page.calls.last())
        MinoLin.showContentForPlacement("missing-tag", app.activity.application, hashMapOf("level" to 3))
        // Attributes here are written with the map's toString, as {level=3}, not as the JSON that
        // sendUserAttributes sends.
        assertEquals("showContentForPlacement('missing-tag', '{level=3}')", app.page.calls.last())
    }

    @Test
    fun pageEventsReachTheAppCallbacks() {
        val app = TestApp().start()
        // The unknown key extra is ignored, and a missing currencyName decodes to null.
        app.bridge.onMinoLinDidReceiveRewards("""{"rewards":[{"currencyName":"coins","rewardAmount":5},{"rewardAmount":7,"extra":1}]}""")
        app.bridge.onMinoLinContentShownForPlacement("""{"tag":"home"}""")
        app.bridge.onMinoLinContentDismissedForPlacement("""{"tag":"home"}""")
        // A plain error string becomes a TRError with code 0.
        app.bridge.onMinoLinDidError("page failed")
        assertEquals(
            listOf(listOf(TRReward("coins", 5), TRReward(null, 7)), "shown home", "dismissed home", TRError(0, "page failed")),
            app.events.drop(1)
        )
    }

    @Test
    fun appStateReachesThePage() {
        // Starts the process lifecycle so that the activity's pause and stop move the app to the
        // background.
        AppStartup.start(RuntimeEnvironment.getApplication())
        val app = TestApp().start()
        assertTrue(app.page.calls.contains("appDidBecomeActive()"))

        app.controller.pause().stop()
        // ProcessLifecycleOwner reports the background only after a short delay, so the looper is
        // advanced one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(app.page.calls.contains("appDidEnterBackground()"))

        val sent = app.page.calls.size
        app.activity.application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        // TRIM_MEMORY_RUNNING_LOW sends no call; the warning is expected only at
        // TRIM_MEMORY_RUNNING_CRITICAL.
        assertEquals(sent, app.page.calls.size)
        app.activity.application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
        assertEquals("outOfMemoryWarning()", app.page.calls.last())
    }
}
