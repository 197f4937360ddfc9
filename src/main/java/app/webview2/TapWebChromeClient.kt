package app.webview2

import android.os.Message
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Keeps the page's request for a child window until content is presented, when the dialog or the
 * activity hands its WebView to it.
 */
internal class TapWebChromeClient(private val orchestrator: Orchestrator) : WebChromeClient() {
    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        orchestrator.pendingMessage = resultMsg
        return true
    }
}
