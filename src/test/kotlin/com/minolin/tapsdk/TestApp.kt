package com.minolin.tapsdk

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import app.bridge.JavascriptBridge
import app.webview2.Orchestrator
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.callback.TRSdkReadyCallback
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRReward
import orchestrator.OrchestratorPage
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

/** An app as the tests use the SDK: an activity, its four callbacks recorded in order, the page. */
internal class TestApp : TRRewardCallback, TRErrorCallback, TRSdkReadyCallback, TRContentCallback {
    val events = mutableListOf<Any>()
    val controller = Robolectric.buildActivity(Activity::class.java).setup()
    val activity: Activity = controller.get()

    /** Held here so that the SDK's weakly held Orchestrator stays while the test runs. */
    lateinit var orchestrator: Orchestrator

    val page get() = shadow(orchestrator.orcaWebView)
    val bridge get() = shadow(orchestrator.orcaWebView).getJavascriptInterface("Android") as JavascriptBridge

    fun start(user: String = "user-1"): TestApp {
        MinoLin.initialize("token-1", user, activity, this, this, this, this)
        orchestrator = MinoLin.getOrchestrator()!!
        return loaded()
    }

    /** Waits for the orchestrator URL, loaded on IO then Main, and lets the page answer. */
    fun loaded(): TestApp {
        repeat(500) {
            idle()
            if (shadow(orchestrator.orcaWebView).lastLoadedUrl != null) return this.also { idle() }
            Thread.sleep(10)
        }
        error("the orchestrator page never loaded")
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    override fun onMinoLinDidReceiveRewards(rewards: List<TRReward>) { events.add(rewards) }
    override fun onMinoLinDidError(trError: TRError) { events += trError }
    override fun onMinoLinSdkReady() { events += "ready" }
    override fun onMinoLinContentShown(placementTag: String) { events += "shown $placementTag" }
    override fun onMinoLinContentDismissed(placementTag: String) { events += "dismissed $placementTag" }

    companion object {
        fun shadow(view: WebView) = Shadow.extract<OrchestratorPage>(view)
    }
}
