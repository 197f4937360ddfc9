package app.webview2

import android.webkit.WebViewClient

/** The orchestrator WebView's client: the page loads in place. */
internal class TapWebViewClient(orchestrator: Orchestrator) : WebViewClient()
