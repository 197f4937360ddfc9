/*
 * An activity that initializes the SDK in onCreate with itself for all four callback interfaces,
 * shows a placement only when the SDK allows it, and prints each callback's arguments to standard
 * output, so a run shows what the SDK reported and in what order.
 */
package example

import android.app.Activity
import android.os.Bundle
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.callback.TRSdkReadyCallback
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRReward

/** A host app's activity that uses the SDK as an app does, printing what its callbacks receive. */
class ExampleActivity : Activity(), TRRewardCallback, TRErrorCallback, TRSdkReadyCallback, TRContentCallback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity goes in five times: once as the context and once for each callback
        // interface it implements.
        MinoLin.initialize("example-api-token", "example-user", this, this, this, this, this)
    }

    /** Shows the placement's content when the SDK says it can. */
    fun showPlacement(tag: String) {
        if (MinoLin.canShowContentForPlacement(tag, this)) {
            // The application, not the activity, is the context here, so ExampleRun reads any
            // activity this starts from the application.
            MinoLin.showContentForPlacement(tag, application)
        }
    }

    override fun onMinoLinSdkReady() = println("   callback: SDK ready")
    override fun onMinoLinDidReceiveRewards(rewards: List<TRReward>) = println("   callback: rewards $rewards")
    override fun onMinoLinDidError(trError: TRError) = println("   callback: error $trError")
    override fun onMinoLinContentShown(placementTag: String) = println("   callback: content shown for $placementTag")
    override fun onMinoLinContentDismissed(placementTag: String) = println("   callback: content dismissed for $placementTag")
}
