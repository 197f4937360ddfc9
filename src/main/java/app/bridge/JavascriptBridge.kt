/*
 * Receives calls from page JavaScript and turns each string argument into a typed value for one of
 * the constructor's callbacks or for the shared PlacementRegistry. Each method logs its raw
 * argument, decodes JSON with kotlinx.serialization where needed, then forwards. A null optional
 * callback leaves only the log line. Placement ready and unavailable events add to and remove from
 * PlacementRegistry.placements, so its contents follow the order in which the page sends them.
 */
package app.bridge

import android.util.Log
import android.webkit.JavascriptInterface
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRInitPayload
import com.minolin.tapsdk.models.TRPlacement
import com.minolin.tapsdk.models.TRReward
import app.webview2.InitPayloadHandler
import app.webview2.PresentationStateForwarder
import app.state.WallAction
import app.placement.PlacementRegistry
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject

class JavascriptBridge(
    private val rewardCallback: TRRewardCallback,
    private val presentationCallback: (String) -> Unit,
    private val contentCallback: TRContentCallback?,
    private val wallActionCallback: PresentationStateForwarder?,
    private val onInitializedCallback: InitPayloadHandler,
    private val errorCallback: TRErrorCallback?,
) {

    @JavascriptInterface
    fun onAppInitialized(sdkInitPayload: String) {
        Log.d("JavaScriptInterface", "onAppInitialized: $sdkInitPayload")
        // Decoding to a nullable type lets a JSON null skip the handler, while malformed JSON
        // throws; unknown keys from the page are ignored.
        Json { ignoreUnknownKeys = true }
            .decodeFromString<TRInitPayload?>(sdkInitPayload)
            ?.also { onInitializedCallback(it) }
    }

    @JavascriptInterface
    fun onPlacementReady(placementString: String) {
        Log.d("JavaScriptInterface", "onPlacementReady: $placementString")
        PlacementRegistry.placements += PlacementRegistry.json.decodeFromString<TRPlacement>(placementString)
    }

    @JavascriptInterface
    fun onPlacementUnavailable(placementString: String) {
        Log.d("JavaScriptInterface", "onPlacementUnavailable: $placementString")
        // Removal matches entries equal to the freshly decoded placement, so it depends on
        // TRPlacement equality.
        PlacementRegistry.placements -= PlacementRegistry.json.decodeFromString<TRPlacement>(placementString)
    }

    @JavascriptInterface
    fun onMinoLinDidReceiveRewards(rewardsJson: String) {
        Log.d("JavaScriptInterface", "onMinoLinDidReceiveRewards: $rewardsJson")
        rewardCallback.onMinoLinDidReceiveRewards(
            (Json.parseToJsonElement(rewardsJson).jsonObject["rewards"] as JsonArray).map {
                Json { ignoreUnknownKeys = true }.decodeFromString<TRReward>(it.toString())
            }
        )
    }

    @JavascriptInterface
    fun presentContentWithConfiguration(configurationJson: String) {
        Log.d("JavaScriptInterface", "presentContentWithConfiguration: $configurationJson")
        presentationCallback(configurationJson)
    }

    @JavascriptInterface
    fun onMinoLinContentShownForPlacement(placementJson: String) {
        Log.d("JavaScriptInterface", "onMinoLinContentShownForPlacement: $placementJson")
        val placement = Json { ignoreUnknownKeys = true }.decodeFromString<TRPlacement>(placementJson)
        // A placement without a tag is reported with an empty string.
        contentCallback?.onMinoLinContentShown(placement.tag ?: "")
    }

    @JavascriptInterface
    fun onMinoLinContentDismissedForPlacement(placementJson: String) {
        Log.d("JavaScriptInterface", "onMinoLinContentDismissedForPlacement: $placementJson")
        val placement = Json { ignoreUnknownKeys = true }.decodeFromString<TRPlacement>(placementJson)
        contentCallback?.onMinoLinContentDismissed(placement.tag ?: "")
    }

    @JavascriptInterface
    fun onMinoLinDidError(error: String) {
        Log.e("JavaScriptInterface", "onMinoLinDidError: $error")
        // The code is always 0; the page's text becomes the description.
        errorCallback?.onMinoLinDidError(TRError(0, error))
    }

    @JavascriptInterface
    fun showAbandonButton(message: String) {
        Log.d("JavaScriptInterface", "showAbandonButton: $message")
        // The message is only logged; each of these three methods sends one fixed WallAction.
        wallActionCallback?.let { it(WallAction.AbandonAction) }
    }

    @JavascriptInterface
    fun showCloseButton(message: String) {
        Log.d("JavaScriptInterface", "showCloseButton: $message")
        wallActionCallback?.let { it(WallAction.CloseAction) }
    }

    @JavascriptInterface
    fun closeWebView(message: String) {
        Log.d("JavaScriptInterface", "closeWebView: $message")
        wallActionCallback?.let { it(WallAction.CloseWebViewAction) }
    }
}
