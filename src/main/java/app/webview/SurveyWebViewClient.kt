package app.webview

import android.util.Log
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.minolin.tapsdk.MinoLin
import kotlinx.serialization.json.JsonPrimitive

class SurveyWebViewClient : WebViewClient() {

    // Reports the current page URL and any load error to the orchestrator.
    private fun reportWebError(webView: WebView?, error: WebResourceError?) {
        // A null URL or error reaches the script as the quoted text "null", not as a JavaScript
        // null. A finished page therefore reports "null" for its description and code.
        val message = "handleSurveyWallRedirect(${jsString(webView?.url)}, ${jsString(error?.description)}, ${jsString(error?.errorCode)})"
        Log.d("TROrchestrator", message)
        MinoLin.getOrchestrator()?.callJavascript(message)
    }

    // Encodes a value as a quoted JavaScript string literal.
    private fun jsString(value: Any?): String = JsonPrimitive(value.toString()).toString()

    /**
     * Always returns true, so the WebView never navigates on its own. Valid URLs are reloaded in
     * this same view and anything else is silently dropped.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        Log.d("WebViewClient", "OVERRIDE URL LOADING: ${request.url}")
        if (URLUtil.isValidUrl(request.url.toString())) {
            view.loadUrl(request.url.toString())
        }
        return true
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        reportWebError(view, null)
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
        // Only the page itself failing is reported; a failed image, script or icon is not.
        if (request?.isForMainFrame != false) reportWebError(view, error)
    }
}
