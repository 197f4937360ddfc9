/*
 * Checks how presented content without a nav bar shows in a Dialog. It covers the dialog's size
 * from the frame, the page's child window inside it, the back key's two meanings, hiding on pause,
 * teardown on cancel, and survey load errors sent to the page. Each test gets a fresh TestApp
 * whose page has loaded. The helpers show home-screen or play the page's side of presenting a
 * placement.
 */
package com.minolin.tapsdk

import android.app.AlertDialog
import android.app.Dialog
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.KeyEvent
import android.webkit.WebResourceError
import app.state.WallAction
import app.webview.SurveyWebViewClient
import com.minolin.tapsdk.TestApp.Companion.shadow
import com.minolin.tapsdk.models.TRError
import errors.ErrorMessages
import orchestrator.OrchestratorPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DialogTest {
    private val app = TestApp().start()

    private fun show(): Dialog {
        MinoLin.showContentForPlacement("home-screen", app.activity.application)
        app.idle()
        return ShadowDialog.getLatestDialog()
    }

    private fun back(dialog: Dialog) {
        // Only the key-up is sent; the looper is then drained so that the page's answers arrive.
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        app.idle()
    }

    /** Plays the page for a placement that its data lacks: ready, window opened, presented without a nav bar. */
    private fun present(tag: String, portrait: String) {
        // Makes the tag showable, with the given portrait configuration.
        app.bridge.onPlacementReady("""{"tag":"$tag","offer":{"offerEvent":{"configuration":{"portrait":$portrait}}}}""")
        MinoLin.showContentForPlacement(tag, app.activity.application)
        val view = app.orchestrator.orcaWebView
        // A main-looper Message carrying a WebViewTransport, as the platform passes to
        // onCreateWindow; the chrome client keeps it until presenting hands a WebView over.
        val message = Message.obtain(Handler(Looper.getMainLooper()))
        message.obj = view.WebViewTransport()
        app.page.webChromeClient.onCreateWindow(view, false, true, message)
        // This configuration has no nav bar, so the content goes to a dialog.
        app.bridge.presentContentWithConfiguration("{}")
        app.idle()
    }

    /**
     * Reads the Application's private list of lifecycle callbacks to count the
     * TRAppLifecycleObservers still registered.
     */
    private fun observers() = ReflectionHelpers.getField<List<Any>>(app.activity.application, "mActivityLifecycleCallbacks")
        .filterIsInstance<TRAppLifecycleObserver>()

    @Test
    @Config(qualifiers = "xhdpi")
    fun presentedContentShowsInADialogSizedByTheFrame() {
        val dialog = show()
        assertTrue(dialog.isShowing)
        val frame = dialog.window!!.attributes
        // At xhdpi one dp is two pixels, so these are dp values doubled; for example, a 300 dp
        // width gives 600.
        assertEquals(listOf(600, 840, 20, 50), listOf(frame.width, frame.height, frame.x, frame.y))

        val child = app.page.child!!
        // The child window's WebView sits inside the dialog's window.
        assertSame(dialog.window!!.decorView, child.rootView)
        assertTrue(shadow(child).webViewClient is SurveyWebViewClient)
        // A load without an error reports the literal strings null for its description and code.
        assertTrue(app.page.calls.contains("""handleSurveyWallRedirect("https://surveys.test/home-screen", "null", "null")"""))
        assertEquals(WallAction.AbandonAction, MinoLin.backButtonState)
        assertEquals("shown home-screen", app.events.last())
    }

    @Test
    fun aPlacementWithoutAFrameReportsError3000() {
        present("no-frame", "{}")
        // A portrait configuration of {} has no webView frame, and the SDK reports this through
        // the error callback.
        assertTrue(app.events.contains(TRError(3000, ErrorMessages.message(8))))
    }

    @Test
    fun backDuringTheSurveyAsksBeforeAbandoning() {
        val abandonItem = """{"title":"Leave?","modal":{"message":"Answers are lost","positiveLabel":"Leave","negativeLabel":"Stay"}}"""
        present("own-frame", """{"navBar":{"abandonItem":$abandonItem},"webView":{"frame":{"width":300,"height":400}}}""")
        // The page signals showAbandonButton first; back then opens the abandon alert.
        app.bridge.showAbandonButton("")
        back(ShadowDialog.getLatestDialog())
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        // The alert's context may be wrapped, so this follows baseContext links looking for the
        // host activity.
        assertTrue(generateSequence(alert.context) { (it as? ContextWrapper)?.baseContext }.contains(app.activity))
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.idle()
        assertEquals("abandonSurvey()", app.page.calls.last())
    }

    @Test
    fun backAfterTheSurveyClosesAndThePageClosesTheDialog() {
        val dialog = show()
        app.page.finishSurvey()
        app.idle()
        assertEquals(WallAction.CloseAction, MinoLin.backButtonState)
        // While the dialog shows, exactly one observer is registered.
        assertEquals(1, observers().size)

        back(dialog)
        assertEquals("closeDialog()", app.page.calls.last())
        // The page's answer to closeDialog() dismisses the dialog and unregisters the observer.
        assertFalse(dialog.isShowing)
        assertEquals(0, observers().size)
    }

    @Test
    @Config(qualifiers = "land")
    fun pausingAnActivityHidesTheDialogUntilItResumesResized() {
        val dialog = show()
        app.controller.pause()
        assertFalse(dialog.isShowing)
        // The width is shrunk while paused, so the check below shows that resuming sizes the
        // dialog again.
        dialog.window!!.attributes = dialog.window!!.attributes.apply { width = 1 }
        app.controller.resume()
        assertTrue(dialog.isShowing)
        assertEquals(listOf(420, 300), listOf(dialog.window!!.attributes.width, dialog.window!!.attributes.height))
    }

    @Test
    fun cancellingTearsTheDialogDown() {
        val dialog = show()
        dialog.cancel()
        app.idle()
        assertTrue(app.page.calls.contains("closeDialog()"))
        assertTrue(shadow(app.page.child!!).wasDestroyCalled())
        assertEquals(0, observers().size)
    }

    @Test
    fun surveyLoadErrorsReachThePage() {
        show()
        val error = object : WebResourceError() {
            // Code -2 is WebViewClient's host lookup error.
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        SurveyWebViewClient().onReceivedError(app.page.child, OrchestratorPage.request("https://surveys.test/home-screen"), error)
        // The description and code are sent as double-quoted strings after the URL.
        assertEquals(
            """handleSurveyWallRedirect("https://surveys.test/home-screen", "net::ERR_NAME_NOT_RESOLVED", "-2")""",
            app.page.calls.last()
        )
        val sent = app.page.calls.size
        // A request built with false as its second argument sends nothing to the page.
        SurveyWebViewClient().onReceivedError(app.page.child, OrchestratorPage.request("https://surveys.test/logo.png", false), error)
        assertEquals(sent, app.page.calls.size)
    }
}
