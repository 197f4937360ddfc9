package com.minolin.tapsdk.webview

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebView.WebViewTransport
import android.widget.Button
import android.widget.LinearLayout
import app.state.WallAction
import app.webview2.SurveyWallWebViewClient
import app.webview2.WebViewStateHandler
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.models.configuration.TRConfiguration
import kotlinx.serialization.json.Json

/**
 * Shows presented content whose configuration has a nav bar: the nav bar's one button does what
 * the back key does, above the WebView that the page's child window loads in.
 */
class TRWebViewActivity : Activity() {

    /** What back does, as the page last asked: Close tells the page, Abandon asks the user first. */
    var backButtonState: WallAction = WallAction.CloseAction

    private var configuration: TRConfiguration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configuration = intent.getStringExtra("configuration")?.let {
            Json { ignoreUnknownKeys = true }.decodeFromString<TRConfiguration>(it)
        }

        val navBar = Button(this)
        navBar.text = "Close"
        navBar.setOnClickListener { onBackPressed() }

        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = SurveyWallWebViewClient(webView)
        webView.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )

        val linearLayout = LinearLayout(this)
        linearLayout.orientation = LinearLayout.VERTICAL
        linearLayout.addView(navBar)
        linearLayout.addView(webView)
        setContentView(linearLayout)

        MinoLin.setOrchestratorWebViewCallback(WebViewStateHandler(this))

        // Hands this WebView to the child window that the page opened, as createDialog does.
        val message = MinoLin.childWebViewMessage()
        val transport = message?.obj as WebViewTransport
        transport.webView = webView
        message.sendToTarget()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (backButtonState == WallAction.CloseAction) {
            MinoLin.getOrchestrator()?.callJavascript("closeDialog()")
        } else {
            MinoLin.showAbandonAlert(configuration, this)
        }
    }
}
