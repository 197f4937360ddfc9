/*
 * STAND-IN for the orchestrator page, the web page of the SDK's server, which can't be had here.
 * Under Robolectric no WebView runs JavaScript, so this shadow of WebView plays the page in the
 * WebView that loads the orchestrator's URL: it answers the SDK's calls through the bridge that the
 * SDK registers as "Android" and through the chrome client, as the page would, from the URL, the
 * call and its data (stubs/placements.json). Compiled for the tests and the example only, never
 * into the SDK; registered in src/test/resources/robolectric.properties.
 */
package orchestrator

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import app.bridge.JavascriptBridge
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import java.io.File

@Implements(WebView::class)
class OrchestratorPage : ShadowWebView() {

    @field:RealObject
    private lateinit var view: WebView

    /** Every script that the page received, in order. */
    val calls = mutableListOf<String>()

    /** The child window that the page opened, once the SDK has handed it a WebView. */
    var child: WebView? = null
        private set

    private var shown: JSONObject? = null
    private var orientation = "portrait"
    private val main = Handler(Looper.getMainLooper())

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        if (!url.startsWith(PAGE_URL)) return
        current = this
        val uri = Uri.parse(url)
        val (width, height) = uri.getQueryParameter("display_dimensions")!!.split("x").map { it.toFloat() }
        orientation = if (width > height) "landscape" else "portrait"
        val payload = JSONObject().put("b", uri.getQueryParameter("user_identifier")).toString()
        page { onAppInitialized(payload) }
        for (entry in data()) page { onPlacementReady(entry.getJSONObject("placement").toString()) }
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        if (lastLoadedUrl?.startsWith(PAGE_URL) != true) return
        calls += script
        val arguments = arguments(script)
        when (script.substringBefore('(')) {
            "showContentForPlacement" -> show(arguments[0])
            "handleSurveyWallRedirect" -> redirected(arguments[0])
            "closeDialog", "abandonSurvey" -> closed()
        }
    }

    /** The user finishes the survey: its page redirects to the placement's completion page. */
    fun finishSurvey() = navigate(child!!, shown!!.getString("completionUrl"))

    private fun show(tag: String) {
        val entry = data().find { it.getJSONObject("placement").getString("tag") == tag }
            ?: return page { onMinoLinDidError("No content for placement $tag") }
        shown = entry
        val placement = entry.getJSONObject("placement")
        val configuration = placement.getJSONObject("offer").getJSONObject("offerEvent")
            .getJSONObject("configuration").getJSONObject(orientation)
        page {
            // window.open: the SDK answers the message with the WebView that the survey opens in.
            val opened = Handler(Looper.getMainLooper()) { message ->
                child = (message.obj as WebView.WebViewTransport).webView
                navigate(child!!, entry.getString("surveyUrl"))
                true
            }
            val message = Message.obtain(opened)
            message.obj = view.WebViewTransport()
            webChromeClient.onCreateWindow(view, false, true, message)
            presentContentWithConfiguration(configuration.toString())
            onMinoLinContentShownForPlacement(placement.toString())
        }
    }

    private fun redirected(url: String) {
        val entry = shown ?: return
        when (url) {
            entry.getString("surveyUrl") -> page { showAbandonButton(url) }
            entry.getString("completionUrl") -> page {
                onMinoLinDidReceiveRewards(JSONObject().put("rewards", entry.getJSONArray("rewards")).toString())
                showCloseButton(url)
            }
        }
    }

    private fun closed() {
        val entry = shown ?: return
        shown = null
        page {
            closeWebView("")
            onMinoLinContentDismissedForPlacement(entry.getJSONObject("placement").toString())
        }
    }

    /** The page's script calls the bridge later, as a page does, not inside the SDK's call. */
    private fun page(call: JavascriptBridge.() -> Unit) {
        main.post { (getJavascriptInterface("Android") as JavascriptBridge).call() }
    }

    companion object {
        const val PAGE_URL = "https://sdk-orchestrator.minolin.com/"

        /** The page that loaded last. */
        var current: OrchestratorPage? = null

        fun data(): List<JSONObject> =
            JSONArray(File("stubs/placements.json").readText()).let { all -> List(all.length()) { all.getJSONObject(it) } }

        /** A navigation that the page in the view starts: its client may take it, else it loads in place. */
        fun navigate(view: WebView, url: String) {
            val shadow = Shadow.extract<ShadowWebView>(view)
            shadow.performSuccessfulPageLoadClientCallbacks()
            if (!shadow.webViewClient.shouldOverrideUrlLoading(view, request(url))) view.loadUrl(url)
        }

        fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }

        /** The arguments of a call such as fn('a', "b", 3), quoted ones unescaped. */
        fun arguments(script: String): List<String> {
            val text = script.substringAfter('(').substringBeforeLast(')')
            val arguments = mutableListOf<String>()
            var i = 0
            while (i < text.length) {
                val quote = text[i]
                if (quote == '\'' || quote == '"') {
                    val value = StringBuilder()
                    while (text[++i] != quote) {
                        if (text[i] == '\\') {
                            i++
                            value.append(if (text[i] == 'n') '\n' else if (text[i] == 'r') '\r' else text[i])
                        } else {
                            value.append(text[i])
                        }
                    }
                    arguments += value.toString()
                    i++
                } else if (quote == ',' || quote == ' ') {
                    i++
                } else {
                    val end = text.indexOf(',', i).let { if (it < 0) text.length else it }
                    arguments += text.substring(i, end).trim()
                    i = end
                }
            }
            return arguments
        }
    }
}
