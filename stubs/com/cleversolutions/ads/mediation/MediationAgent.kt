// Stand-in for the mediation SDK's ad agents: the members the adapter's agents call and override,
// with the host's part that keeps what each agent reported.
package com.cleversolutions.ads.mediation

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View

class AdSettings(var mutedAdSounds: Boolean = false)

abstract class MediationAgent {
    lateinit var context: Context
    var adSettings = AdSettings()
    open var creativeIdentifier: String? = null
    /** What the agent reported to the host, in order. */
    val reports = mutableListOf<String>()
    private var cached = false

    abstract fun getVersionInfo(): String
    abstract fun requestAd()
    open fun showAd() {}
    open fun isAdCached() = cached
    open fun resume() {}
    open fun disposeAd() {
        cached = false
    }

    open fun onRequestMainThread() {}
    open fun onDestroyMainThread(banner: Any) {}

    fun requestMainThread() {
        Handler(Looper.getMainLooper()).post { onRequestMainThread() }
    }

    /** Nothing is run when there is nothing to destroy. */
    fun destroyMainThread(target: Any?) {
        if (target != null) Handler(Looper.getMainLooper()).post { onDestroyMainThread(target) }
    }

    fun onAdLoaded() = report("loaded", true)
    fun onAdFailedToLoad(message: String?, code: Int, delay: Float = -1f) =
        report("failed: $message, code $code, delay $delay", false)
    fun onAdShown() = report("shown", false)
    fun onAdClicked() = report("clicked", cached)
    fun onAdClosed() = report("closed", cached)
    fun onAdCompleted() = report("completed", cached)
    fun showFailed(message: String) = report("show failed: $message", false)
    fun warning(message: String) = report("warning: $message", cached)

    private fun report(what: String, cached: Boolean) {
        reports += what
        this.cached = cached
    }
}

abstract class MediationBannerAgent : MediationAgent() {
    /** 0 banner, 1 leaderboard, 2 MREC. */
    var sizeId = 0
    abstract fun getView(): View?
}
