package com.minolin.tapsdk

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.models.TRError

/**
 * This class observes the lifecycle of the app and notifies the orchestrator of any changes.
 * It also notifies the orchestrator of any memory pressure events.
 * It also dismisses the dialog when the app goes to the background and shows it again when the
 * app returns to the foreground.
 **/
class TRAppLifecycleObserver(private val dialog: Dialog?) : DefaultLifecycleObserver, ComponentCallbacks2,
    Application.ActivityLifecycleCallbacks {

    /**
     * Captured once at construction. If MinoLin.orchestrator is set or replaced later, this
     * observer never sees the change.
     */
    private val orchestrator = MinoLin.orchestrator
    private var wasDialogDismissed: Boolean = false

    override fun onResume(owner: LifecycleOwner) {
        Log.d("TRAppLifecycleObserver", "onResume")
        orchestrator?.get()?.callJavascript("appDidBecomeActive()")
        // Shows the dialog again only if it was hidden on pause and no activity resume has already
        // cleared the flag.
        if (wasDialogDismissed) {
            dialog?.show()
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        Log.d("TRAppLifecycleObserver", "onPause")
        // Pause, stop and destroy all send the same event, so the script can receive it several
        // times for one trip to the background.
        orchestrator?.get()?.callJavascript("appDidEnterBackground()")
    }

    override fun onStop(owner: LifecycleOwner) {
        Log.d("TRAppLifecycleObserver", "onStop")
        orchestrator?.get()?.callJavascript("appDidEnterBackground()")
    }

    override fun onDestroy(owner: LifecycleOwner) {
        Log.d("TRAppLifecycleObserver", "onDestroy")
        orchestrator?.get()?.callJavascript("appDidEnterBackground()")
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
    }

    override fun onLowMemory() {
        // This is deprecated, handle as part of onTrimMemory
    }

    override fun onTrimMemory(level: Int) {
        // Only the critical level is forwarded. All lower trim levels are ignored.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            // Severe memory pressure, the app should release resources
            Log.d("TRAppLifecycleObserver", "Critical Memory Pressure")
            orchestrator?.get()?.callJavascript("outOfMemoryWarning()")
        }
    }

    // ActivityLifecycleCallbacks methods

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        Log.d("TRAppLifecycleObserver", "onActivityCreated")
        if (savedInstanceState != null) {
            // Restores the flag after the activity is recreated, so a dialog hidden before
            // recreation is still refreshed.
            wasDialogDismissed = savedInstanceState.getBoolean("dialog_state", false)
        }
        // If the dialog was hidden on pause, dismiss it and refresh its dimensions.
        if (wasDialogDismissed && dialog != null) {
            dialog.dismiss()
            MinoLin.refreshDialogDimensions(dialog, object : TRErrorCallback {
                override fun onMinoLinDidError(trError: TRError) {
                    Log.e("TRAppLifecycleObserver", "Error refreshing dialog dimensions: ${trError.description}")
                }
            })
            wasDialogDismissed = false
        }
    }

    override fun onActivityStarted(activity: Activity) {
        Log.d("TRAppLifecycleObserver", "onActivityStarted")
    }

    override fun onActivityResumed(activity: Activity) {
        Log.d("TRAppLifecycleObserver", "onActivityResumed")
        // If the dialog was hidden on pause, dismiss it and refresh its dimensions.
        if (wasDialogDismissed && dialog != null) {
            dialog.dismiss()
            MinoLin.refreshDialogDimensions(dialog, object : TRErrorCallback {
                override fun onMinoLinDidError(trError: TRError) {
                    Log.e("TRAppLifecycleObserver", "Error refreshing dialog dimensions: ${trError.description}")
                }
            })
            // Cleared so that later resumes do not dismiss and re-measure the dialog again.
            wasDialogDismissed = false
        }
    }

    /**
     * The activity argument is ignored, so pausing any activity hides the dialog. The flag is set
     * only when the dialog was actually showing.
     */
    override fun onActivityPaused(activity: Activity) {
        Log.d("TRAppLifecycleObserver", "onActivityPaused")
        // Check if the dialog is showing and dismiss it
        if (dialog != null && dialog.isShowing) {
            wasDialogDismissed = true
            dialog.dismiss()
        }
    }

    override fun onActivityStopped(activity: Activity) {
        Log.d("TRAppLifecycleObserver", "onActivityStopped")
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        Log.d("TRAppLifecycleObserver", "onActivitySaveInstanceState")
        // Save the state of the dialog
        outState.putBoolean("dialog_state", wasDialogDismissed)
    }

    override fun onActivityDestroyed(activity: Activity) {
        Log.d("TRAppLifecycleObserver", "onActivityDestroyed")
    }
}
