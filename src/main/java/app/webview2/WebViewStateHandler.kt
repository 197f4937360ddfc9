package app.webview2

import android.util.Log
import app.state.WallAction
import com.minolin.tapsdk.webview.TRWebViewActivity

/**
 * Applies bridge wall actions to the activity. Close-WebView finishes it, Abandon and Close are
 * recorded as the back button state, and anything else is ignored.
 */
internal class WebViewStateHandler(
    private val activity: TRWebViewActivity
) : (WallAction) -> Unit {

    override fun invoke(webViewState: WallAction) {
        if (webViewState is WallAction.CloseWebViewAction) {
            activity.finish()
        } else if (webViewState == WallAction.AbandonAction) {
            Log.i("MainActivity", "init success")
            activity.backButtonState = WallAction.AbandonAction
        } else if (webViewState == WallAction.CloseAction) {
            Log.d("MainActivity", "Placement is Ready to be shown")
            activity.backButtonState = WallAction.CloseAction
        }
    }
}
