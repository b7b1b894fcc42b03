/*
 * Loads and displays a Vungle banner inside a FrameLayout and allows one live banner per placement
 * across agents through bannersByPlacement. A request moves to the main thread, where loading is
 * refused while another agent's banner for that placement has not been viewed. On load, the
 * previous banner is destroyed and a new VungleBanner is built and registered; it is attached and
 * rendered on the next resume. onAdViewed marks the impression, which unblocks later loads, and
 * disposal destroys the SDK banner only if this agent still owns the placement.
 */
package com.cleversolutions.adapters.vungle

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.vungle.warren.AdConfig
import com.vungle.warren.BannerAdConfig
import com.vungle.warren.Banners
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.VungleBanner
import com.vungle.warren.error.VungleException
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

class VungleBannerAgent(
    private val placement: String,
    private val markup: String?
) : MediationBannerAgent(), LoadAdCallback, PlayAdCallback {
    private var banner: VungleBanner? = null
    var container: FrameLayout? = null
    private var pendingRender = false
    private val impressionRecorded = AtomicBoolean(false)

    /**
     * Built fresh on each access from sizeId: 0 gives banner, 1 leaderboard, 2 MREC, and anything
     * else the short banner.
     */
    private val adConfig: BannerAdConfig
        get() {
            return BannerAdConfig(
                when (sizeId) {
                    0 -> AdConfig.AdSize.BANNER
                    1 -> AdConfig.AdSize.BANNER_LEADERBOARD
                    2 -> AdConfig.AdSize.VUNGLE_MREC
                    else -> AdConfig.AdSize.BANNER_SHORT
                }
            )
        }

    override fun getView(): View? = container

    override fun getVersionInfo() = "6.12.0"

    override fun requestAd() {
        requestMainThread()
    }

    override fun onRequestMainThread() {
        // Check instance already loading
        val lastBanner = bannersByPlacement[placement]?.get()
        // reportLoadError maps code 8 to "Instance already presenting or loading".
        if (lastBanner != null && !lastBanner.impressionRecorded.get()) {
            reportLoadError(VungleException(8))
        } else {
            Banners.loadBanner(placement, markup, adConfig, this)
        }
    }

    /**
     * Starts as the placement ID and is replaced when the SDK reports a creative ID.
     */
    override var creativeIdentifier: String? = placement

    override fun isAdCached(): Boolean {
        return super.isAdCached() && banner != null
    }

    override fun resume() {
        super.resume()
        banner?.let {
            // Only the first resume after a load attaches and renders, because pendingRender is
            // cleared afterwards. The container is created together with banner in onAdLoad.
            if (pendingRender) {
                val container = container!!
                it.setAdVisibility(true)
                container.addView(it)
                it.renderAd()
                pendingRender = false
            }
        }
    }

    fun impressionComplete() {
        impressionRecorded.set(true)
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(banner)
        banner = null
    }

    override fun onDestroyMainThread(banner: Any) {
        val lastBanner = bannersByPlacement[placement]?.get()
        // An agent whose placement was taken over skips destroyAd, because the newer agent already
        // destroyed its banner in onAdLoad.
        if (lastBanner == this) {
            bannersByPlacement[placement] = null
            if (banner is VungleBanner) {
                banner.destroyAd()
            }
        }
        container?.removeAllViews()
        container = null
    }

    override fun onAdLoad(id: String?) {
        // This is equals on a nullable String, so a null id never matches and callbacks for other
        // placements are ignored.
        if (id.equals(placement)) {
            val lastBanner = bannersByPlacement[placement]?.get()
            if (lastBanner != null) {
                // The load finished but the previous banner has not been viewed yet, so this load
                // is reported as failed.
                if (!lastBanner.impressionRecorded.get()) {
                    reportLoadError(VungleException(8))
                    return
                }
                lastBanner.banner?.destroyAd()
                    ?: warning("Banner is presented but instance is null")
                bannersByPlacement[placement] = null
            }
            // Create Banner View
            pendingRender = true
            var bannerView: VungleBanner? = null
            try {
                bannerView = Banners.getBanner(placement, markup, adConfig, this)
            } catch (e: VungleException) {
                // onError clears pendingRender, so the registration block below is skipped on both
                // failure paths.
                onError(placement, e)
            } catch (e: Throwable) {
                pendingRender = false
                onAdFailedToLoad(e.toString(), 0)
            }
            if (bannerView != null && pendingRender) {
                banner = bannerView
                bannerView.disableLifeCycleManagement(true)
                bannersByPlacement[placement] = WeakReference(this)
                // Reset so that other agents' loads for this placement are refused until this
                // banner reports onAdViewed.
                impressionRecorded.set(false)
                container = FrameLayout(context).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                }
                onAdLoaded()
            }
        } else {
            warning("Loaded wrong Ad format placement: $id")
        }
    }

    override fun onError(id: String?, e: VungleException?) {
        if (id.equals(placement)) {
            pendingRender = false
            reportLoadError(e)
        }
    }

    override fun onAdStart(id: String?) {} // Not in use

    override fun onAdEnd(id: String?, completed: Boolean, isCTAClicked: Boolean) {
        // Not in use
    }

    override fun onAdEnd(id: String?) {
        // Not in use
    }

    override fun onAdClick(id: String?) {
        if (id.equals(placement)) {
            onAdClicked()
        }
    }

    override fun onAdRewarded(id: String?) { // Not in use
    }

    override fun onAdLeftApplication(id: String?) { // Not in use
    }

    override fun onAdViewed(id: String?) {
        if (id.equals(placement)) {
            impressionComplete()
        }
    }

    override fun creativeId(creativeId: String?) {
        this.creativeIdentifier = creativeId
    }

}
