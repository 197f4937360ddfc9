package app.webview2

import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.minolin.tapsdk.MinoLin

/**
 * Reports page loads and load errors to the orchestrator
 */
class SurveyWallWebViewClient(private val webView: WebView) : WebViewClient() {
    /**
     * With no current URL yet, the view loads the target itself and consumes the event. Otherwise
     * the WebView navigates normally.
     */
    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest
    ): Boolean {
        Log.d("WebViewClient", "OVERRIDE URL LOADING: ${webView.url}")
        if (view.url == null) {
            view.loadUrl(request.url.toString())
            return true
        }
        return false
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Successful loads are reported too, with null error fields, so the script receives 'null'
        // for description and code.
        reportWebError(view, null)
    }

    /** Reports load errors to the orchestrator */
    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
        // Only the page itself failing is reported; a failed image, script or icon is not.
        if (request?.isForMainFrame != false) reportWebError(view, error)
    }

    companion object {
        /**
         * Does nothing when no orchestrator exists. The URL and description are escaped so quotes
         * or newlines cannot end the quoted JavaScript arguments.
         */
        fun reportWebError(webView: WebView?, error: WebResourceError?) {
            val errorCode = error?.errorCode
            val errorDescription = error?.description
            val url = webView?.url
            val javascriptString =
                "handleSurveyWallRedirect('${escapeJs(url)}', '${escapeJs(errorDescription)}', '$errorCode')"
            Log.d("TROrchestrator", javascriptString)
            MinoLin.getOrchestrator()?.callJavascript(javascriptString)
        }

        // Escapes a value for use inside a single-quoted JavaScript string
        private fun escapeJs(value: Any?): String =
            value.toString().replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r")
    }
}
