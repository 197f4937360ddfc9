package app.webview

import android.app.Dialog
import app.state.WallAction
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.TRAppLifecycleObserver

/**
 * Applies the page's wall actions to the content dialog: Abandon and Close set what the back key
 * does, Close-WebView closes the dialog and stops its observer.
 */
internal class OrchestratorPageClient(
    private val dialog: Dialog,
    private val observer: TRAppLifecycleObserver
) : (WallAction) -> Unit {

    override fun invoke(action: WallAction) {
        when (action) {
            WallAction.AbandonAction, WallAction.CloseAction -> MinoLin.backButtonState = action
            WallAction.CloseWebViewAction -> {
                MinoLin.presentingApplication.unregisterActivityLifecycleCallbacks(observer)
                dialog.dismiss()
            }
        }
    }
}
