// Stand-in for the Vungle SDK 6.12's banners (see Vungle.kt): a loaded placement becomes a view of
// its size that renders when visible and reports a click.
package com.vungle.warren

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout

object Banners {
    fun loadBanner(placement: String, markup: String?, config: BannerAdConfig, callback: LoadAdCallback) =
        Vungle.loadAd(placement, markup, config, callback)

    /** The loaded banner as a view, or null when the placement has none loaded. */
    fun getBanner(placement: String, markup: String?, config: BannerAdConfig, callback: PlayAdCallback) =
        if (Vungle.take(placement)) VungleBanner(Vungle.context!!, placement, config.adSize, callback) else null
}

class VungleBanner(
    context: Context,
    private val placement: String,
    size: AdConfig.AdSize,
    private val callback: PlayAdCallback
) : FrameLayout(context) {
    var adVisible = false; private set
    var lifeCycleManaged = true; private set
    var destroyed = false; private set

    init {
        val density = resources.displayMetrics.density
        layoutParams = ViewGroup.LayoutParams((size.width * density).toInt(), (size.height * density).toInt())
        setOnClickListener { callback.onAdClick(placement) }
    }

    fun setAdVisibility(visible: Boolean) {
        adVisible = visible
    }

    fun disableLifeCycleManagement(disable: Boolean) {
        lifeCycleManaged = !disable
    }

    /**
     * Unlike the Vungle SDK's banner, which shows its creative in a web view, renderAd draws
     * nothing and only sends start, creative id and viewed.
     */
    fun renderAd() = Vungle.post {
        if (adVisible && !destroyed) Vungle.present(placement, callback)
    }

    fun destroyAd() {
        destroyed = true
        (parent as? ViewGroup)?.removeView(this)
    }
}
