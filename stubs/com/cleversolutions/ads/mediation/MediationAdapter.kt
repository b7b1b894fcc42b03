// Stand-in for the mediation SDK's adapter base, with the host's part: it sets the adapter going,
// hands it the app, privacy flags and settings, and keeps what the adapter reported.
package com.cleversolutions.ads.mediation

import android.app.Application
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.bidding.BiddingUnit
import org.json.JSONObject
import kotlin.reflect.KClass

abstract class MediationAdapter(val network: String) {
    var appID = ""
    lateinit var contextService: ContextService
    var privacySettings = PrivacySettings()
    /** What the adapter reported to the host, in order. */
    val reports = mutableListOf<String>()

    abstract val versionAndVerify: String
    abstract val adapterVersion: String
    abstract fun getRequiredVersion(): String
    abstract fun getNetworkClass(): KClass<out Any>
    abstract fun prepareSettings(info: MediationInfo)
    abstract val verifyError: String
    abstract fun initMain()
    abstract fun initInterstitial(info: MediationInfo): MediationAgent
    abstract fun initRewarded(info: MediationInfo): MediationAgent
    abstract fun initBidding(adType: Int, info: MediationInfo, adSize: AdSize?): BiddingUnit?

    open fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent =
        throw UnsupportedOperationException("$network has no banner of ${size.width}x${size.height}")

    /** The host's entry: settings, then verifyError, then initMain when nothing is wrong. */
    fun initialize(application: Application, info: MediationInfo) {
        contextService = ContextService(application)
        prepareSettings(info)
        val error = verifyError
        if (error.isEmpty()) initMain() else onInitialized(false, error)
    }

    fun onInitialized(success: Boolean, error: String) {
        reports += if (success) "initialized" else "init failed: $error"
    }

    /** Reports the adapter initialised once the delay has passed on the main looper. */
    fun onInitializeDelayed(delay: Long = 0) {
        Handler(Looper.getMainLooper()).postDelayed({ onInitialized(true, "") }, delay)
    }

    /** The value of the app's manifest meta-data, or null when the app has none under the key. */
    @Suppress("DEPRECATION")
    fun getMetaData(key: String): String? {
        val app = contextService.application
        return app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
            .metaData?.get(key)?.toString()
    }

    fun getConstValue(className: String, field: String): String =
        Class.forName(className).getField(field).get(null).toString()

    /**
     * The settings key of the placement for adType 0 (banner, by size), 1 (interstitial) or
     * 2 (rewarded), or null. Bidding and waterfall read the same keys here.
     */
    fun getRemoteField(adType: Int, size: AdSize?, bidding: Boolean, native: Boolean): String? =
        when (adType) {
            0 -> if (size == AdSize.MEDIUM_RECTANGLE) "banner_MREC" else size?.let { "banner_PlacementID" }
            1 -> "inter_PlacementID"
            2 -> "reward_PlacementID"
            else -> null
        }
}

class ContextService(val application: Application)

/** The app's privacy flags; null where the app set none. */
class PrivacySettings(
    var appliesCOPPA: Boolean? = null,
    var outSaleCCPA: Boolean? = null,
    var consentGDPR: Boolean? = null
) {
    fun isAppliesCOPPA(network: String) = appliesCOPPA
    fun isOutSaleCCPA(network: String) = outSaleCCPA
    fun hasConsentGDPR(network: String) = consentGDPR
}

/** The network's settings JSON, as the host received it. */
class MediationInfo(private val settings: String) {
    fun readSettings() = MediationSettings(settings)
}

class MediationSettings(json: String) : JSONObject(json) {
    fun bannerId(key: String) = optString("banner_$key")
    fun interId(key: String) = optString("inter_$key")
    fun rewardId(key: String) = optString("reward_$key")
    fun crossMediation(info: MediationInfo) = BiddingUnit(info)
}
