/*
 * Checks that a configuration with a nav bar starts TRWebViewActivity, carrying the raw
 * configuration. It then checks that the activity takes the page's child window, asks before
 * abandoning, is finished by the page after the survey, and reports survey wall errors. The
 * helpers show survey-wall, build the activity from the started intent, and click the nav bar's
 * button.
 */
package com.minolin.tapsdk

import android.app.AlertDialog
import android.content.ContextWrapper
import android.content.Intent
import android.webkit.WebResourceError
import android.widget.Button
import android.widget.LinearLayout
import app.state.WallAction
import app.webview2.SurveyWallWebViewClient
import com.minolin.tapsdk.TestApp.Companion.shadow
import com.minolin.tapsdk.webview.TRWebViewActivity
import orchestrator.OrchestratorPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    private val app = TestApp().start()

    private fun started(): Intent {
        MinoLin.showContentForPlacement("survey-wall", app.activity.application)
        app.idle()
        // The placement is shown with the application as context, so Robolectric records the
        // intent on the application.
        return shadowOf(app.activity.application).nextStartedActivity
    }

    private fun open(): TRWebViewActivity =
        Robolectric.buildActivity(TRWebViewActivity::class.java, started()).setup().get().also { app.idle() }

    /** The nav bar's button, above the WebView. */
    private fun back() {
        ((app.page.child!!.parent as LinearLayout).getChildAt(0) as Button).performClick()
        app.idle()
    }

    @Test
    fun aConfigurationWithANavBarStartsTheActivity() {
        val intent = started()
        assertEquals(TRWebViewActivity::class.java.name, intent.component!!.className)
        // The extra is the raw configuration string that the page presented with.
        assertEquals(MinoLin.configurationString, intent.getStringExtra("configuration"))
        assertTrue(MinoLin.configurationString.contains("\"navBar\""))
    }

    @Test
    fun theActivityReceivesThePagesChildWindow() {
        val activity = open()
        val child = app.page.child!!
        // The child window's WebView was created with the activity as its context.
        assertSame(activity, child.context)
        assertTrue(shadow(child).webViewClient is SurveyWallWebViewClient)
        assertEquals("https://surveys.test/survey-wall", child.url)
        assertEquals("shown survey-wall", app.events.last())
    }

    @Test
    fun backDuringTheSurveyAsksBeforeAbandoning() {
        val activity = open()
        // The field's default is close, yet it reads abandon once the activity has opened and the
        // looper has drained.
        assertEquals(WallAction.AbandonAction, activity.backButtonState)
        back()
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Leave", alert.getButton(AlertDialog.BUTTON_POSITIVE).text)
        // The alert is built on a wrapper whose base context is the activity.
        assertSame(activity, (alert.context as ContextWrapper).baseContext)
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.idle()
        assertTrue(app.page.calls.contains("abandonSurvey()"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backAfterTheSurveyClosesAndThePageFinishesTheActivity() {
        val activity = open()
        app.page.finishSurvey()
        app.idle()
        assertEquals(WallAction.CloseAction, activity.backButtonState)
        // Finishing the survey alone leaves the activity open; it finishes only after back sends
        // closeDialog().
        assertFalse(activity.isFinishing)
        back()
        assertEquals("closeDialog()", app.page.calls.last())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun surveyWallReportsEscapedAndLoadsInPlaceOnlyFirst() {
        val activity = open()
        val child = app.page.child!!
        val error = object : WebResourceError() {
            override fun getErrorCode() = -6
            override fun getDescription() = "can't connect"
        }
        SurveyWallWebViewClient.reportWebError(child, error)
        // The URL, description and code are single-quoted, with the apostrophe escaped, unlike the
        // dialog's double-quoted form.
        assertEquals("handleSurveyWallRedirect('https://surveys.test/survey-wall', 'can\\'t connect', '-6')", app.page.calls.last())

        val client = SurveyWallWebViewClient(child)
        val sent = app.page.calls.size
        // A request built with false as its second argument reports nothing.
        client.onReceivedError(child, OrchestratorPage.request("https://surveys.test/logo.png", false), error)
        assertEquals(sent, app.page.calls.size)
        // For the WebView it was built with, the client returns false, so the load continues in
        // place.
        assertFalse(client.shouldOverrideUrlLoading(child, OrchestratorPage.request("https://surveys.test/next")))
        val fresh = android.webkit.WebView(activity)
        // For another WebView it returns true and loads the URL into that view.
        assertTrue(client.shouldOverrideUrlLoading(fresh, OrchestratorPage.request("https://surveys.test/next")))
        assertEquals("https://surveys.test/next", fresh.url)
    }
}
