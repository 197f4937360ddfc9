/*
 * Keeps the SDK's shared state in one singleton and passes the host app's calls to the weakly held
 * orchestrator as JavaScript calls, escaping each string argument first. `initialize` must come
 * first: until then `getOrchestrator` returns null and every bridge call is skipped, and
 * `userIdentifier` is unset. `showContentForPlacement` stores the application and the chosen
 * placement. `presentContentWithConfiguration` then either builds a dialog that hosts a child
 * WebView, handed over through the orchestrator's pending message, or starts `TRWebViewActivity`
 * when the configuration has a nav bar. `currentConfiguration` and `configurationString` must
 * already be set before `openContent` reads them.
 */
package com.minolin.tapsdk

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Message
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebView.WebViewTransport
import android.widget.LinearLayout

import com.minolin.tapresearchkotlinsdk.R
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.callback.TRSdkReadyCallback
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRPlacement
import com.minolin.tapsdk.models.configuration.TRConfiguration
import com.minolin.tapsdk.webview.TRWebViewActivity

import app.webview.OrchestratorPageClient
import app.webview.PresentationCallback
import app.webview.SurveyWebViewClient
import app.webview2.Orchestrator
import app.state.WallAction
import app.placement.PlacementRegistry
import errors.ErrorMessages

import org.json.JSONObject

import java.lang.ref.WeakReference

object MinoLin {
    private const val TAG = "MinoLin"

    /**
     * Reading this before `initialize` or `setUserIdentifier` has set it throws
     * `UninitializedPropertyAccessException`, and `sendUserAttributes` reads it.
     */
    internal lateinit var userIdentifier: String
    /**
     * `createDialog` resets this to `CloseAction`, and `onDialogKey` reads it to choose between
     * closing and asking to abandon.
     */
    lateinit var backButtonState: WallAction
    /**
     * `createDialog` and `refreshDialogDimensions` overwrite this with the portrait or landscape
     * variant of the current placement, and `openContent` checks its `navBar`.
     */
    lateinit var currentConfiguration: TRConfiguration
    lateinit var currentPlacement: TRPlacement
    /**
     * Only a weak reference is kept, so if nothing else holds the `Orchestrator` it can be
     * collected, and every `getOrchestrator()?.` call then does nothing.
     */
    internal var orchestrator: WeakReference<Orchestrator>? = null
    /**
     * Set by `showContentForPlacement`, then used by `createDialog`, `refreshDialogDimensions`,
     * `openContent` and `onDialogCancel` to register observers, create the WebView and start
     * activities.
     */
    internal lateinit var presentingApplication: Application
    /**
     * Passed unchanged as the "configuration" extra when the nav-bar activity is started.
     */
    lateinit var configurationString: String

    /**
     * Every text comes from the nav bar's abandon item, so a null configuration or item leaves the
     * title, message and labels null. Only the positive button reaches the page, through
     * `abandonSurvey()`.
     */
    internal fun showAbandonAlert(configuration: TRConfiguration?, context: Context) {
        val dialogBuilder = AlertDialog.Builder(context)
        dialogBuilder.setTitle(configuration?.navBar?.abandonItem?.title)
        dialogBuilder.setMessage(configuration?.navBar?.abandonItem?.modal?.message)

        dialogBuilder.setPositiveButton(configuration?.navBar?.abandonItem?.modal?.positiveLabel) { _, _ ->
            getOrchestrator()?.callJavascript("abandonSurvey()")
        }
        dialogBuilder.setNegativeButton(configuration?.navBar?.abandonItem?.modal?.negativeLabel) { dialog, _ ->
            dialog.dismiss()
        }

        val alertDialog = dialogBuilder.create()
        alertDialog.show()
    }

    /**
     * Callers use `?.` on this result, so before `initialize`, or after the reference is cleared,
     * their calls are silently skipped.
     */
    internal fun getOrchestrator(): Orchestrator? {
        return orchestrator?.get()
    }

    // Makes a value safe to place inside a single-quoted JavaScript string literal
    private fun escapeForJs(value: String): String {
        // Backslashes are doubled first so that the backslashes added after them for quotes and
        // line breaks are not doubled again; for example a'b becomes a\'b.
        return value.replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
    }

    /**
     * Each call builds a new `Orchestrator` and replaces the previous reference, and the activity
     * is also held only weakly.
     */
    fun initialize(
        apiToken: String, userIdentifier: String, activity: Activity,
        rewardCallback: TRRewardCallback, errorCallback: TRErrorCallback, sdkReadyCallback: TRSdkReadyCallback, contentCallback: TRContentCallback
    ) {
        Log.d(TAG, "Initializing MinoLin SDK")
        this.userIdentifier = userIdentifier
        orchestrator = WeakReference(
            Orchestrator(
                apiToken = apiToken,
                userIdentifier = userIdentifier, activityReference = WeakReference(activity),
                presentationCallback = PresentationCallback(activity, errorCallback),
                rewardCallback = rewardCallback, errorCallback = errorCallback,
                sdkReadyCallback = sdkReadyCallback, contentCallback = contentCallback
            )
        )
    }

    fun setUserIdentifier(userIdentifier: String) {
        this.userIdentifier = userIdentifier
        // For example "O'Neil" is sent as updateCurrentUser('O\'Neil').
        getOrchestrator()?.callJavascript("updateCurrentUser('${escapeForJs(userIdentifier)}')")
    }

    /**
     * Uses the same lookup as `showContentForPlacement`, but the local `currentPlacement` hides
     * the property, so nothing is stored. An unknown tag becomes a placement carrying error 2000,
     * so both an unknown tag and a known placement with an error report through the callback and
     * return false.
     */
    fun canShowContentForPlacement(tag: String, errorCallback: TRErrorCallback): Boolean {
        val currentPlacement =
            PlacementRegistry.placements.find { tag == it.tag } ?: TRPlacement(
                "error-placement",
                TRError(2000, "Invalid placement tag: $tag")
            )
        if (currentPlacement.error != null) {
            errorCallback.onMinoLinDidError(currentPlacement.error)
            Log.d(TAG, "canShowContentForPlacement: ${currentPlacement.error}")
            return false
        }
        return true
    }

    fun sendUserAttributes(
        userAttributes: HashMap<String, Any>,
        errorCallback: TRErrorCallback
    ) {
        val userAttributesJson = JSONObject(userAttributes)
        // The check runs after the JSON is built. An identifier that was never set throws here
        // instead of reaching the error callback.
        if (this.userIdentifier.isEmpty()) {
            Log.e(TAG, ErrorMessages.message(2))
            errorCallback.onMinoLinDidError(TRError(1001, ErrorMessages.message(2)))
            return
        }
        Log.d(TAG, "Sending user attributes: $userAttributesJson")

        // The JSON is sent as one quoted, escaped string argument, so the page receives text and
        // has to parse it.
        getOrchestrator()?.callJavascript("sendUserAttributes('${escapeForJs(userAttributesJson.toString())}')")
    }

    fun showContentForPlacement(tag: String, application: Application) {
        Log.d(TAG, "showContentForPlacement without custom params")
        showContentForPlacement(tag, application, null)
    }

    fun showContentForPlacement(
        tag: String, application: Application,
        customParameters: HashMap<String, Any>?
    ) {
        Log.d(TAG, "showContentForPlacement with custom params")
        // No error is reported here: an unknown tag is stored as the error placement, and it only
        // matters once `createDialog` reads its offer.
        presentingApplication = application
        currentPlacement = PlacementRegistry.placements.find { tag == it.tag }
            ?: TRPlacement("error-placement", TRError(2000, "Invalid placement tag: $tag"))

        if (customParameters != null) {
            // The map's own `toString` form is sent, for example {level=3}, not JSON, and it is
            // escaped as the second quoted argument.
            val customParamsJson = customParameters.toString()
            Log.d(TAG, "Showing content for placement with custom params $customParamsJson")
            getOrchestrator()?.callJavascript("showContentForPlacement('${escapeForJs(tag)}', '${escapeForJs(customParamsJson)}')")
        } else {
            getOrchestrator()?.callJavascript("showContentForPlacement('${escapeForJs(tag)}')")
        }
    }

    internal fun presentContentWithConfiguration(activity: Activity, errorCallback: TRErrorCallback) {
        // Dialogs, WebViews and activity starts have to be created on the main thread, so the work
        // is posted there whatever thread calls this.
        activity.runOnUiThread {
            openContent(activity, errorCallback)
        }
    }

    internal fun createDialog(activity: Activity, errorCallback: TRErrorCallback) {
        // Picks the variant for the current orientation. If it is missing, the error is reported,
        // an event is captured and the other orientation's variant is used. If both are missing,
        // the `!!` throws a `NullPointerException`.
        currentConfiguration =
            if (activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (currentPlacement.offer?.offerEvent?.configuration?.portrait == null) {
                    errorCallback.onMinoLinDidError(
                        TRError(
                            3000,
                            ErrorMessages.message(8)
                        )
                    )
                    getOrchestrator()?.callJavascript("captureSdkEvent(0, 3, 'null', 'true')")
                    currentPlacement.offer?.offerEvent?.configuration?.landscape!!
                } else {
                    currentPlacement.offer?.offerEvent?.configuration?.portrait!!
                }
            } else {
                if (currentPlacement.offer?.offerEvent?.configuration?.landscape == null) {
                    errorCallback.onMinoLinDidError(
                        TRError(
                            3000,
                            ErrorMessages.message(8)
                        )
                    )
                    getOrchestrator()?.callJavascript("captureSdkEvent(0, 3, 'null', 'true')")
                    currentPlacement.offer?.offerEvent?.configuration?.portrait!!
                } else {
                    currentPlacement.offer?.offerEvent?.configuration?.landscape!!
                }
            }
        val dialog = Dialog(activity)
        // The observer is registered on the application here and unregistered in `onDialogCancel`.
        val observer = TRAppLifecycleObserver(dialog)

        presentingApplication.registerActivityLifecycleCallbacks(observer)
        // Each new dialog starts in `CloseAction`, so the back key closes it until the state is
        // changed.
        backButtonState = WallAction.CloseAction

        // The orchestrator holds one `stateListener`, so this replaces any listener set for an
        // earlier dialog.
        setOrchestratorWebViewCallback(
            webViewCallback = OrchestratorPageClient(dialog, observer)
        )
        attachKeyListener(dialog, currentConfiguration)

        // The pending message carries a `WebViewTransport`. Putting the new WebView in it and
        // sending the message hands that WebView to the page that asked for a new window.
        val message = childWebViewMessage()

        // Built with the application context, not the activity, while the layout that holds it
        // uses the activity.
        val webview = WebView(presentingApplication)
        webview.settings.javaScriptEnabled = true
        val transport = message?.obj as WebViewTransport
        transport.webView = webview
        message.sendToTarget()
        webview.webViewClient = SurveyWebViewClient()

        val linearLayout = LinearLayout(activity)
        linearLayout.orientation = LinearLayout.VERTICAL
        linearLayout.addView(webview)

        webview.apply {
            isVerticalScrollBarEnabled = true  // Show vertical scrollbar by default
            isHorizontalScrollBarEnabled = true  // Show horizontal scrollbar by default

            // The vertical scrollbar is only kept when the configuration enables it
            val shouldEnableVScroll = currentConfiguration.webView?.verticalScrollBarEnabled == 1
            // The horizontal scrollbar stays on. The vertical one stays on only when the
            // configuration's flag is exactly 1, so a missing webView section turns it off.
            isVerticalScrollBarEnabled = shouldEnableVScroll

            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            this.layoutParams = layoutParams

            // Add the configured layoutParams to the dialog
            dialog.addContentView(linearLayout, this.layoutParams)
        }

        // `isResize` is false because this method calls `show()` itself at the end.
        setDialogDimensions(
            dialog = dialog,
            webViewConfig = currentConfiguration,
            errorCallback = errorCallback,
            isResize = false
        )

        // Touching outside cancels the dialog and runs `onDialogCancel`. The back key does not,
        // because `onDialogKey` consumes it.
        dialog.setCanceledOnTouchOutside(true)
        dialog.setOnCancelListener { dialogInterface -> onDialogCancel(observer, dialog, webview, dialogInterface) }
        dialog.window?.setWindowAnimations(R.style.DialogAnimation)
        dialog.show()
    }

    /**
     * Runs on an already shown dialog. It reads the orientation from the application's resources
     * and passes true so the resized dialog is shown again.
     */
    internal fun refreshDialogDimensions(dialog: Dialog, errorCallback: TRErrorCallback) {
        currentConfiguration =
            if (presentingApplication.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (currentPlacement.offer?.offerEvent?.configuration?.portrait == null) {
                    errorCallback.onMinoLinDidError(
                        TRError(
                            3000,
                            ErrorMessages.message(8)
                        )
                    )
                    getOrchestrator()?.callJavascript("captureSdkEvent(0, 3, 'null', 'true')")
                    currentPlacement.offer?.offerEvent?.configuration?.landscape!!
                } else {
                    currentPlacement.offer?.offerEvent?.configuration?.portrait!!
                }
            } else {
                if (currentPlacement.offer?.offerEvent?.configuration?.landscape == null) {
                    errorCallback.onMinoLinDidError(
                        TRError(
                            3000,
                            ErrorMessages.message(8)
                        )
                    )
                    getOrchestrator()?.callJavascript("captureSdkEvent(0, 3, 'null', 'true')")
                    currentPlacement.offer?.offerEvent?.configuration?.portrait!!
                } else {
                    currentPlacement.offer?.offerEvent?.configuration?.landscape!!
                }
            }
        setDialogDimensions(dialog, currentConfiguration, errorCallback, true)
    }

    /**
     * Frame values are in dp and are scaled by the system display density; for example a width of
     * 300 at density 2.75 gives 825 px. A missing width or height reports error 3000 and leaves
     * the window's attributes unchanged.
     */
    internal fun setDialogDimensions(
        dialog: Dialog,
        webViewConfig: TRConfiguration?,
        errorCallback: TRErrorCallback,
        isResize: Boolean
    ) {
        val frame = webViewConfig?.webView?.frame

        val window = dialog.window
        val layoutParams = WindowManager.LayoutParams()
        val currentLayoutParams = window?.attributes

        // Copy the window's current layout parameters into the new params
        layoutParams.copyFrom(currentLayoutParams)

        // Set the gravity to TOP START
        layoutParams.gravity = Gravity.TOP or Gravity.START

        // Set layout parameters to match configuration
        frame?.width?.let {
            // `Resources.getSystem()` gives the device's default display metrics, not the
            // activity's.
            val screenDensity = Resources.getSystem().displayMetrics.density
            layoutParams.width = (it.toFloat() * screenDensity).toInt()

            frame.height?.let { height ->
                layoutParams.height = (height.toFloat() * screenDensity).toInt()

                // Positioning each component of the frame to the correct x and y coordinates
                layoutParams.x = frame.x?.let { x ->
                    (x.toFloat() * screenDensity).toInt()
                } ?: 0

                // A missing x or y puts the dialog at 0 on that axis, measured from the TOP|START
                // gravity set above.
                layoutParams.y = frame.y?.let { y ->
                    (y.toFloat() * screenDensity).toInt()
                } ?: 0
                Log.wtf(
                    TAG,
                    "width: ${layoutParams.width}, height: ${layoutParams.height}, x: ${layoutParams.x}, y: ${layoutParams.y}"
                )

                // The window attributes are applied only when both width and height are present.
                window?.attributes = layoutParams

                // A transparent rounded rectangle. Each corner takes an x and a y radius of 20 px,
                // which makes the eight values, so the content shows through with rounded
                // clipping.
                window?.setBackgroundDrawable(GradientDrawable().apply {
                    val radius = 20f
                    shape = GradientDrawable.RECTANGLE
                    setCornerRadii(
                        arrayOf(
                            radius, radius, // Top-left
                            radius, radius, // Top-right
                            radius, radius, // Bottom-right
                            radius, radius  // Bottom-left
                        ).toFloatArray()
                    )
                    setColor(Color.TRANSPARENT)
                })

                // On a resize the dialog is shown again so the new attributes take effect.
                if (isResize) {
                    dialog.show()
                }
            } ?: run {
                errorCallback.onMinoLinDidError(
                    TRError(
                        3000,
                        ErrorMessages.message(8)
                    )
                )
            }
        } ?: run {
            errorCallback.onMinoLinDidError(
                TRError(
                    3000,
                    ErrorMessages.message(8)
                )
            )
        }
    }

    internal fun setOrchestratorWebViewCallback(
        webViewCallback: (WallAction) -> Unit
    ) {
        // The page client built for each dialog is installed here, so it receives the
        // orchestrator's `WallAction` updates.
        getOrchestrator()?.stateListener = webViewCallback
    }

    internal fun childWebViewMessage(): Message? {
        return getOrchestrator()?.pendingMessage
    }

    /**
     * Looks up the Unity player class by reflection, so the result is true only when that class
     * can be loaded in this process.
     */
    internal fun wasBuiltWithUnity(): Boolean {
        return try {
            Class.forName("com.unity3d.player.UnityPlayer")
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    private fun openContent(activity: Activity, errorCallback: TRErrorCallback) {
        // Configurations without a nav bar open in a dialog over the given activity.
        if (currentConfiguration.navBar == null) {
            createDialog(activity, errorCallback)
        } else {
            // Configurations with a nav bar are shown in a separate activity
            val navigationActivity = Intent(
                presentingApplication,
                TRWebViewActivity::class.java
            )
            navigationActivity.putExtra("configuration", configurationString)
            // The activity is started from the application context, not an activity, and Android
            // needs `FLAG_ACTIVITY_NEW_TASK` for that.
            navigationActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            presentingApplication.startActivity(navigationActivity)
        }
    }

    private fun onDialogCancel(
        observer: TRAppLifecycleObserver,
        dialog: Dialog,
        webView: WebView,
        dialogInterface: DialogInterface
    ) {
        // The observer is unregistered and the dialog dismissed before the page is told through
        // `closeDialog()`, and the WebView is destroyed last, once it has been taken off the
        // screen.
        presentingApplication.unregisterActivityLifecycleCallbacks(observer)
        dialog.dismiss()
        getOrchestrator()?.callJavascript("closeDialog()")
        Log.d(TAG, "Dialog dismissed, destroying webView")
        webView.destroy()
    }

    /**
     * Acts only on the back key's `ACTION_UP`, so the matching `ACTION_DOWN` does nothing.
     * Returning true consumes the key, so the dialog's own cancel handling does not run; any other
     * key returns false. In `CloseAction` it only tells the page to close and does not dismiss the
     * dialog itself.
     */
    private fun onDialogKey(dialog: Dialog, configuration: TRConfiguration, dialogInteface: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            if (backButtonState == WallAction.CloseAction) {
                val observer = TRAppLifecycleObserver(dialog)
                presentingApplication.unregisterActivityLifecycleCallbacks(observer)
                getOrchestrator()?.callJavascript("closeDialog()")
            } else {
                showAbandonAlert(configuration, dialog.context)
            }
            return true
        }
        return false
    }

    private fun attachKeyListener(dialog: Dialog, configuration: TRConfiguration) {
        // The configuration is captured when the listener is attached, so a later
        // `refreshDialogDimensions` does not change which abandon texts the alert uses.
        dialog.setOnKeyListener { dialogInteface, keyCode, event -> onDialogKey(dialog, configuration, dialogInteface, keyCode, event) }
    }
}
