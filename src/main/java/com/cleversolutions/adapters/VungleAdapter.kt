/*
 * Connects the Vungle SDK to the mediation framework. It reads the application ID, checks
 * prerequisites, initializes the SDK and turns mediation requests into banner, fullscreen or
 * bidding units. initMain builds VungleSettings from manifest metadata, applies COPPA status and
 * calls Vungle.init with this object as the callback. Vungle then calls onSuccess, which pushes
 * CCPA and GDPR consent before reporting readiness, or onError, which retries or reports failure.
 */
package com.cleversolutions.adapters

import android.os.Build
import com.cleversolutions.adapters.vungle.VungleBannerAgent
import com.cleversolutions.adapters.vungle.VungleFullscreenAgent
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.vungle.warren.InitCallback
import com.vungle.warren.Plugin
import com.vungle.warren.Vungle
import com.vungle.warren.VungleApiClient
import com.vungle.warren.VungleSettings
import com.vungle.warren.error.VungleException
import com.vungle.warren.ui.VungleActivity
import kotlin.reflect.KClass

class VungleAdapter : MediationAdapter("Vungle"), InitCallback {
    /**
     * When true, initMain registers wrapper framework info through Plugin before Vungle.init.
     */
    private var wrapperEnabled = false

    override val versionAndVerify: String
        get() = getConstValue("com.vungle.warren.BuildConfig", "VERSION_NAME")

    override val adapterVersion: String
        get() = "6.12.0.3"

    override fun getRequiredVersion(): String = "6.12.0"

    override fun getNetworkClass(): KClass<out Any> = VungleActivity::class

    override fun prepareSettings(info: MediationInfo) {
        // A non-empty appID is kept. Only an empty one is filled from the ApplicationID setting,
        // and a missing key leaves it empty.
        if (appID.isEmpty()) {
            appID = info.readSettings().optString("ApplicationID", appID)
        }
    }

    /**
     * An empty string means both checks passed. When both fail, the app ID message is returned.
     */
    override val verifyError: String
        get() = if (appID.isEmpty()) "App Id is empty"
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            "Supported only for API versions 21 and above"
        else ""

    override fun initMain() {
        // Create builder
        val builder = VungleSettings.Builder()
        // Each metadata key is optional. Any value of this key other than "0" turns the opt-out
        // on, and space values that fail toLongOrNull are skipped.
        getMetaData("V_aIDOpt")?.let { builder.setAndroidIdOptOut(it != "0") }
        getMetaData("V_adSpace")?.toLongOrNull()
            ?.let { builder.setMinimumSpaceForAd(it) }
        getMetaData("V_initSpace")?.toLongOrNull()
            ?.let { builder.setMinimumSpaceForInit(it) }
        builder.disableBannerRefresh()

        // Custom Wrapper
        if (wrapperEnabled) {
            Plugin.addWrapperInfo(
                VungleApiClient.WrapperFramework.vunglehbs, "16.0.0"
            )
        }

        // Save User COPPA Consent Status
        privacySettings.isAppliesCOPPA("Vungle")?.let { applies ->
            Vungle.updateUserCoppaStatus(applies)
        }
        // Passing this as the InitCallback sends the outcome to onSuccess or onError below.
        Vungle.init(appID, contextService.application, this, builder.build())
    }

    /**
     * Consent is pushed only after a successful init. A null answer from privacySettings leaves
     * that Vungle setting unchanged.
     */
    override fun onSuccess() {
        // Update CCPA configuration
        privacySettings.isOutSaleCCPA("Vungle")?.let { outSale ->
            Vungle.updateCCPAStatus(
                if (outSale) Vungle.Consent.OPTED_OUT else Vungle.Consent.OPTED_IN
            )
        }
        // Updating ConsentStatus
        privacySettings.hasConsentGDPR("Vungle")?.let { consent ->
            Vungle.updateConsentStatus(
                if (consent) Vungle.Consent.OPTED_IN else Vungle.Consent.OPTED_OUT, "1.0"
            )
        }
        // Readiness is signalled only after both consent updates have run.
        onInitializeDelayed()
    }

    override fun onAutoCacheAdAvailable(placementId: String?) {
    }

    override fun onError(exception: VungleException?) {
        // Code 8: an operation is already in progress, retry later
        if (exception?.exceptionCode == 8) {
            onInitializeDelayed(2000)
        } else {
            // Any other code, or a null exception, ends initialization as failed, with the
            // exception message or "Unknown error".
            onInitialized(false, exception?.localizedMessage ?: "Unknown error")
        }
    }

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        val settings = info.readSettings()
        // Heights under 50 fall back to the base implementation. A height-50 size that is not
        // MEDIUM_RECTANGLE uses the PlacementID setting. MEDIUM_RECTANGLE prefers banner_IdMREC
        // and uses bannerId("MREC") when that is empty.
        val placementId = if (size.height >= 50) {
            if (size == AdSize.MEDIUM_RECTANGLE) {
                settings.optString("banner_IdMREC").ifEmpty { settings.bannerId("MREC") }
            } else settings.bannerId("PlacementID")
        } else {
            return super.initBanner(info, size)
        }
        return VungleBannerAgent(placementId, null)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return VungleFullscreenAgent(info.readSettings().interId("PlacementID"), null)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return VungleFullscreenAgent(info.readSettings().rewardId("PlacementID"), null)
    }

    override fun initBidding(adType: Int, info: MediationInfo, adSize: AdSize?): BiddingUnit? {
        // Bidding is offered only when getRemoteField yields a settings key and that key holds a
        // non-empty placement; otherwise the result is null.
        val settingKey = getRemoteField(adType, adSize, true, false) ?: return null
        val settings = info.readSettings()
        val placementId = settings.optString(settingKey)
        if (placementId.isEmpty()) return null
        return settings.crossMediation(info)
    }
}
