/*
 * Builds and drives a WebView that loads a remote orchestrator page, and wires in a JavaScript
 * bridge whose events come back through the supplied callbacks. Construction schedules
 * setupWebView on the UI thread. The page URL, with screen size in dp, advertising id and user id,
 * is built on the IO dispatcher and loaded back on Main. Bridge wall actions are forwarded to
 * stateListener, which is set from outside. An init payload registers lifecycle observation and,
 * if the user identifier changed, rebuilds the WebView before signalling readiness.
 */
package app.webview2

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.util.Log
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.lifecycle.ProcessLifecycleOwner
import app.bridge.JavascriptBridge
import app.state.WallAction
import app.webview.PresentationCallback
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.minolin.tapsdk.TRAppLifecycleObserver
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.callback.TRSdkReadyCallback
import com.minolin.tapsdk.models.TRInitPayload
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class Orchestrator(
    private val apiToken: String,
    private var userIdentifier: String?,
    private val activityReference: WeakReference<Activity>,
    private val presentationCallback: PresentationCallback,
    private val rewardCallback: TRRewardCallback,
    private val errorCallback: TRErrorCallback,
    private val sdkReadyCallback: TRSdkReadyCallback,
    private val contentCallback: TRContentCallback?
) {

    /**
     * Becomes null once the activity has been collected; every runOnUiThread call made through it
     * then silently does nothing.
     */
    val activity: Activity?
        get() = activityReference.get()

    /**
     * Assigned from outside; while it is null, wall actions forwarded by presentationForwarder are
     * dropped.
     */
    internal var stateListener: ((WallAction) -> Unit)? = null

    /**
     * Assigned only in setupWebView, and only when the activity is still alive; callJavascript
     * before that throws UninitializedPropertyAccessException.
     */
    lateinit var orcaWebView: WebView

    var pendingMessage: Message? = null

    /**
     * Reads stateListener when invoked, so a listener assigned after the bridge is built still
     * receives actions.
     */
    private val presentationForwarder: (WallAction) -> Unit = { action ->
        stateListener?.invoke(action)
    }

    /**
     * Handles the init payload received from the JavaScript bridge
     */
    private val initPayloadHandler: (TRInitPayload) -> Unit = { initPayload ->
        handleInitPayload(initPayload)
    }

    /**
     * WebView must be created on the main thread; if the activity is already gone here, nothing is
     * ever set up.
     */
    init {
        activity?.runOnUiThread { setupWebView() }
    }

    fun setupWebView() {
        val activity = activityReference.get()
        if (activity != null) {
            orcaWebView = WebView(activity)
            val appInfo: ApplicationInfo = activity.packageManager.getApplicationInfo(
                activity.packageName,
                PackageManager.GET_META_DATA
            )
            val metaData: Bundle? = appInfo.metaData
            var devVersion = metaData?.getString("MinoLinBridgeVersion")
            val isUnity = MinoLin.wasBuiltWithUnity()
            // Outside Unity the metadata value is always replaced by the fixed version; under
            // Unity, missing metadata falls back to the same string below.
            if (isUnity.not())
                devVersion = "3.1.0-beta5"
            val devPlatform = if (isUnity) {
                "unity"
            } else {
                "android"
            }
            // setupWebView itself runs on the main thread, so the Main continuation that loads the
            // URL cannot run until this method has returned. Settings, bridge and clients
            // configured below are therefore in place before the first load.
            CoroutineScope(Dispatchers.IO).launch {
                val urlString = async {
                    buildOrchestratorUrl(
                        sdkPlatform = "android",
                        sdkVersion = "3.1.0-beta5",
                        devPlatform = devPlatform,
                        devVersion = devVersion ?: "3.1.0-beta5"
                    )
                }.await()
                withContext(Dispatchers.Main) {
                    orcaWebView.loadUrl(urlString)
                }
            }
            // Configure WebView settings
            val settings: WebSettings = orcaWebView.settings
            settings.javaScriptEnabled = true
            settings.cacheMode = WebSettings.LOAD_NO_CACHE
            settings.setSupportMultipleWindows(true)
            settings.domStorageEnabled = true
            settings.javaScriptCanOpenWindowsAutomatically = true

            // Add JavaScript interface
            val javascriptBridge = JavascriptBridge(
                rewardCallback,
                presentationCallback,
                contentCallback,
                presentationForwarder,
                initPayloadHandler,
                errorCallback
            )

            // Page scripts reach the bridge as window.Android.
            orcaWebView.addJavascriptInterface(javascriptBridge, "Android")

            orcaWebView.webViewClient = TapWebViewClient(this)
            orcaWebView.webChromeClient = TapWebChromeClient(this)
        } else {
            Log.e("TROrchestrator", "Activity is null, cannot configure WebView")
        }
    }

    /**
     * Returns the orchestrator URL as a string
     * @return url
     */
    private suspend fun buildOrchestratorUrl(
        sdkPlatform: String,
        sdkVersion: String,
        devPlatform: String,
        devVersion: String
    ): String {
        // Dividing by density gives dp. For example, 1080x2340 px at density 3.0 yields
        // "360.0x780.0", and the ".0" appears because these are floats.
        val screenDensity = Resources.getSystem().displayMetrics.density
        val screenHeight =
            Resources.getSystem().displayMetrics.heightPixels / screenDensity
        val screenWidth =
            Resources.getSystem().displayMetrics.widthPixels / screenDensity
        val displayDimensions = "${screenWidth}x${screenHeight}"

        val activity = activityReference.get()
        // Empty when the activity is gone, when ad tracking is limited, or when the lookup throws.
        // The lookup blocks, so it runs on IO.
        val deviceIdentifier = if (activity == null) {
            ""
        } else {
            withContext(Dispatchers.IO) {
                try {
                    val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity)
                    if (!adInfo.isLimitAdTrackingEnabled) {
                        adInfo.id
                    } else {
                        null
                    }
                } catch (e: Exception) {
                    Log.e("TROrchestrator", "Failed to get advertising ID", e)
                    null
                }
            } ?: ""
        }

        // Only the user identifier is URL-encoded; every other value is inserted as is.
        return "https://sdk-orchestrator.minolin.com/?" +
            "api_token=$apiToken" +
            "&sdk_platform=$sdkPlatform" +
            "&sdk_version=$sdkVersion" +
            "&dev_platform=$devPlatform" +
            "&dev_version=$devVersion" +
            "&user_identifier=${Uri.encode(userIdentifier.orEmpty())}" +
            "&display_dimensions=$displayDimensions" +
            "&device_identifier=$deviceIdentifier"
    }

    /**
     * Posted to the UI thread because evaluateJavascript must run there; the evaluation result is
     * only logged.
     */
    fun callJavascript(message: String) {
        Log.d("TROrchestrator", "evaluateJavascript: $message")
        activity?.runOnUiThread {
            orcaWebView.evaluateJavascript(message) { value ->
                Log.d("Evaluate JS Result", value.toString())
            }
        }
    }

    private fun handleInitPayload(initPayload: TRInitPayload) {
        activity?.runOnUiThread {

            // Each init payload adds another observer, both to the process lifecycle and to the
            // application's component callbacks.
            val lifecycleObserver = TRAppLifecycleObserver(null)
            ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
            activity?.application?.registerComponentCallbacks(lifecycleObserver)
            // A changed user identifier rebuilds the WebView so the new id reaches the URL; the old
            // one is destroyed. The ready callback fires on every payload either way.
            if (userIdentifier != initPayload.b) {
                userIdentifier = initPayload.b

                orcaWebView.destroy()
                setupWebView()
            }
            sdkReadyCallback.onMinoLinSdkReady()
        }
    }
}
