package app.webview2

import app.state.WallAction
import com.minolin.tapsdk.models.TRInitPayload

/** Receives the payload of the page's onAppInitialized. */
typealias InitPayloadHandler = (TRInitPayload) -> Unit

/** Receives the wall actions that the page sends while content is shown. */
typealias PresentationStateForwarder = (WallAction) -> Unit
