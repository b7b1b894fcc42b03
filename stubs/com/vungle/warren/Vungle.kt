// Stand-in for the Vungle SDK 6.12, which the registries don't serve and whose ads come from the
// network's servers: init, load and play keep the SDK's state here and answer through the
// callbacks on the main looper.
package com.vungle.warren

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.vungle.warren.error.VungleException

object Vungle {
    enum class Consent { OPTED_IN, OPTED_OUT }

    private var initializing = false
    private val loaded = HashSet<String>()
    private var creatives = 0
    var isInitialized = false; private set
    var context: Context? = null; private set
    var settings: VungleSettings? = null; private set
    var coppaStatus: Boolean? = null; private set
    var ccpaStatus: Consent? = null; private set
    var consentStatus: Consent? = null; private set
    var consentMessageVersion: String? = null; private set
    /** The muted flag of the last ad played. */
    var playedMuted: Boolean? = null; private set

    /** Answers code 8 while another init is under way. */
    fun init(appId: String, context: Context, callback: InitCallback, settings: VungleSettings) {
        // Unlike the Vungle SDK, which fetches its configuration from the network's servers and
        // can fail there, init here never leaves the app. It always ends in onSuccess on the next
        // main-looper turn unless another init is under way.
        if (initializing) return post { callback.onError(VungleException(8)) }
        initializing = true
        this.context = context
        this.settings = settings
        post {
            initializing = false
            isInitialized = true
            callback.onSuccess()
        }
    }

    fun updateUserCoppaStatus(applies: Boolean) {
        coppaStatus = applies
    }

    fun updateCCPAStatus(status: Consent) {
        ccpaStatus = status
    }

    fun updateConsentStatus(status: Consent, messageVersion: String) {
        consentStatus = status
        consentMessageVersion = messageVersion
    }

    fun canPlayAd(placement: String, markup: String?) = placement in loaded

    /** Answers code 9 before init. */
    fun loadAd(placement: String, markup: String?, config: AdConfig, callback: LoadAdCallback) = post {
        if (!isInitialized) return@post callback.onError(placement, VungleException(9))
        loaded += placement
        callback.onAdLoad(placement)
    }

    /**
     * Unlike the Vungle SDK, which plays the ad in its own activity and calls back as the user
     * watches, playAd opens no activity. It fires start, creative id, viewed, reward and both end
     * callbacks in one posted task.
     */
    fun playAd(placement: String, markup: String?, config: AdConfig, callback: PlayAdCallback) = post {
        if (!take(placement)) return@post callback.onError(placement, VungleException(10))
        playedMuted = config.muted
        present(placement, callback)
        callback.onAdRewarded(placement)
        callback.onAdEnd(placement, true, false)
        callback.onAdEnd(placement)
    }

    /** Removes a loaded ad; false when the placement has none. */
    internal fun take(placement: String) = loaded.remove(placement)

    internal fun present(placement: String, callback: PlayAdCallback) {
        callback.onAdStart(placement)
        callback.creativeId("creative-${++creatives}")
        callback.onAdViewed(placement)
    }

    internal fun post(work: () -> Unit) {
        Handler(Looper.getMainLooper()).post(work)
    }
}

interface InitCallback {
    fun onSuccess()
    fun onError(exception: VungleException?)
    fun onAutoCacheAdAvailable(placementId: String?)
}

interface LoadAdCallback {
    fun onAdLoad(id: String?)
    fun onError(id: String?, e: VungleException?)
}

interface PlayAdCallback {
    fun creativeId(creativeId: String?)
    fun onAdStart(id: String?)
    fun onAdEnd(id: String?, completed: Boolean, isCTAClicked: Boolean)
    fun onAdEnd(id: String?)
    fun onAdClick(id: String?)
    fun onAdRewarded(id: String?)
    fun onAdLeftApplication(id: String?)
    fun onAdViewed(id: String?)
    fun onError(id: String?, e: VungleException?)
}

data class VungleSettings(
    val androidIdOptOut: Boolean,
    val minimumSpaceForAd: Long,
    val minimumSpaceForInit: Long,
    val bannerRefreshDisabled: Boolean
) {
    class Builder {
        private var androidIdOptOut = false
        private var minimumSpaceForAd = 50L shl 20
        private var minimumSpaceForInit = 50L shl 20
        private var bannerRefreshDisabled = false

        fun setAndroidIdOptOut(optOut: Boolean) = apply { androidIdOptOut = optOut }
        fun setMinimumSpaceForAd(bytes: Long) = apply { minimumSpaceForAd = bytes }
        fun setMinimumSpaceForInit(bytes: Long) = apply { minimumSpaceForInit = bytes }
        fun disableBannerRefresh() = apply { bannerRefreshDisabled = true }
        fun build() = VungleSettings(androidIdOptOut, minimumSpaceForAd, minimumSpaceForInit, bannerRefreshDisabled)
    }
}

object Plugin {
    var wrapperInfo: String? = null; private set

    fun addWrapperInfo(framework: VungleApiClient.WrapperFramework, version: String) {
        wrapperInfo = "$framework $version"
    }
}

class VungleApiClient {
    enum class WrapperFramework { vunglehbs }
}

object BuildConfig {
    const val VERSION_NAME = "6.12.0"
}

open class AdConfig {
    enum class AdSize(val width: Int, val height: Int) {
        VUNGLE_MREC(300, 250), BANNER(320, 50), BANNER_SHORT(300, 50), BANNER_LEADERBOARD(728, 90)
    }

    var muted = false; private set

    fun setMuted(muted: Boolean) {
        this.muted = muted
    }
}

class BannerAdConfig(val adSize: AdConfig.AdSize) : AdConfig()
