/*
 * Drives the example activity through the SDK under Robolectric. It starts the process lifecycle,
 * creates the activity and waits for the orchestrator page. It then shows one placement in a
 * dialog and one in TRWebViewActivity. Each step runs its action, drains the main looper, and
 * prints only the page calls added since the step before.
 */
package example

import android.os.Looper
import android.view.KeyEvent
import android.widget.LinearLayout
import com.minolin.tapsdk.webview.TRWebViewActivity
import host.AppStartup
import orchestrator.OrchestratorPage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The README's start: the example app under Robolectric, with the stand-in orchestrator page,
 * walks one placement through the dialog and one through TRWebViewActivity.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    /**
     * Throws until the SDK has created the page, so use it only after the first step's wait.
     */
    private val page get() = OrchestratorPage.current!!
    /**
     * How many page calls are already printed; step advances it after each action.
     */
    private var printed = 0

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun step(title: String, action: () -> Unit) {
        println("-- $title")
        action()
        idle()
        OrchestratorPage.current?.calls?.drop(printed)?.forEach { println("   page received: $it") }
        printed = OrchestratorPage.current?.calls?.size ?: 0
    }

    @Test
    fun run() {
        // Must run before the activity is built, so that the activity's lifecycle moves the
        // process lifecycle.
        AppStartup.start(RuntimeEnvironment.getApplication())
        lateinit var app: ExampleActivity
        step("the app starts and initializes the SDK") {
            app = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
            // The page's URL loads on IO and then on Main, so this polls up to 500 times, 10 ms
            // apart (about five seconds), draining the looper while no page exists.
            repeat(500) { if (OrchestratorPage.current == null) { idle(); Thread.sleep(10) } }
            idle()
            println("   orchestrator page loaded: ${page.lastLoadedUrl}")
        }
        step("the app asks for a placement that the page doesn't have") { app.showPlacement("no-such-placement") }

        step("dialog: the app shows home-screen") { app.showPlacement("home-screen") }
        val dialog = ShadowDialog.getLatestDialog()
        val frame = dialog.window!!.attributes
        println("   dialog showing: ${dialog.isShowing}, ${frame.width}x${frame.height} at ${frame.x},${frame.y}, survey ${page.child!!.url}")
        step("dialog: the user completes the survey") { page.finishSurvey() }
        step("dialog: the user presses back") { dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)) }
        println("   dialog showing: ${dialog.isShowing}")

        step("activity: the app shows survey-wall") { app.showPlacement("survey-wall") }
        // The placement was shown with the application as context, so the started intent is read
        // from the application's shadow.
        val intent = shadowOf(app.application).nextStartedActivity
        lateinit var wall: TRWebViewActivity
        step("activity: ${intent.component!!.shortClassName} opens") {
            // Robolectric doesn't launch started activities; building this one runs its onCreate,
            // which hands its WebView to the page's child window.
            wall = Robolectric.buildActivity(TRWebViewActivity::class.java, intent).setup().get()
        }
        println("   survey ${page.child!!.url} in ${page.child!!.context.javaClass.simpleName}")
        step("activity: the user completes the survey") { page.finishSurvey() }
        // The nav bar's button is the layout's first child, above the WebView.
        step("activity: the user presses the nav bar's button") { (page.child!!.parent as LinearLayout).getChildAt(0).performClick() }
        println("   activity finishing: ${wall.isFinishing}")
    }
}
