package app.webview

import android.app.Activity
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.models.configuration.TRConfiguration
import kotlinx.serialization.json.Json

/**
 * Receives the configuration that the page presents content with, keeps it raw and decoded in
 * MinoLin, and opens the content.
 */
internal class PresentationCallback(
    private val activity: Activity,
    private val errorCallback: TRErrorCallback
) : (String) -> Unit {

    override fun invoke(configurationJson: String) {
        MinoLin.configurationString = configurationJson
        MinoLin.currentConfiguration =
            Json { ignoreUnknownKeys = true }.decodeFromString<TRConfiguration>(configurationJson)
        MinoLin.presentContentWithConfiguration(activity, errorCallback)
    }
}
