/*
 * Loads and shows Vungle interstitial or rewarded ads for one placement through the static Vungle
 * API. SDK callbacks whose id matches the placement are forwarded as mediation events: start as
 * shown, end as closed, click as clicked and reward as completed.
 */
package com.cleversolutions.adapters.vungle

import com.cleversolutions.ads.mediation.MediationAgent
import com.vungle.warren.AdConfig
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.Vungle
import com.vungle.warren.error.VungleException

class VungleFullscreenAgent(
    private val placement: String,
    private val markup: String?
) : MediationAgent(), LoadAdCallback, PlayAdCallback {

    override fun getVersionInfo(): String {
        return "6.12.0"
    }

    override var creativeIdentifier: String? = placement

    override fun requestAd() {
        // An ad the SDK can already play is reported loaded at once, without another loadAd call.
        if (Vungle.canPlayAd(placement, markup)) {
            return onAdLoaded()
        }
        Vungle.loadAd(placement, markup, AdConfig(), this)
    }

    override fun showAd() {
        // Readiness is checked again at show time, and showFailed is reported instead of calling
        // playAd. Mute follows adSettings.mutedAdSounds.
        if (!Vungle.canPlayAd(placement, markup)) {
            return showFailed("Ad not ready")
        }
        Vungle.playAd(placement, markup, AdConfig().apply {
            setMuted(adSettings.mutedAdSounds)
        }, this)
    }

    override fun onAdLoad(id: String?) {
        if (id.equals(placement)) {
            onAdLoaded()
        }
    }

    override fun onError(id: String?, e: VungleException?) {
        if (id.equals(placement)) {
            // Errors go through the shared code mapping in VungleAgentUtils.
            reportLoadError(e)
        }
    }

    override fun onAdStart(id: String?) {
        if (id.equals(placement)) {
            onAdShown()
        }
    }

    override fun onAdEnd(
        id: String?,
        completed: Boolean,
        isCTAClicked: Boolean
    ) {
        // Not in use
    }

    override fun onAdEnd(id: String?) {
        if (id.equals(placement)) {
            onAdClosed()
        }
    }

    override fun onAdClick(id: String?) {
        if (id.equals(placement)) {
            onAdClicked()
        }
    }

    override fun onAdRewarded(id: String?) {
        if (id.equals(placement)) {
            onAdCompleted()
        }
    }

    override fun onAdLeftApplication(id: String?) {
        // Not in use
    }

    override fun onAdViewed(id: String?) {
        // Not in use
    }

    override fun creativeId(creativeId: String?) {
        this.creativeIdentifier = creativeId
    }

}
