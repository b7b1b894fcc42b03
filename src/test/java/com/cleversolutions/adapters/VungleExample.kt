/*
 * Runs each adapter job once and prints the outcome rather than asserting it. The adapter is given
 * privacy flags, manifest meta-data and settings, then initialised and idled. For the banner and
 * MREC sizes, two agents compete for one placement, and the interstitial and rewarded agents are
 * shown both before and after loading. Every SDK callback is posted to the main looper, so each
 * step idles it before reading reports.
 */
package com.cleversolutions.adapters

import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.PrivacySettings
import com.vungle.warren.Vungle
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The example: plays the mediation SDK's part, runs every job of the adapter and prints what comes
 * back. Started by `mvn -B test -Dtest=VungleExample`.
 */
@RunWith(RobolectricTestRunner::class)
class VungleExample {
    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())

    @Test
    fun run() {
        // The types are mixed on purpose: V_adSpace is an Int, 1 shl 20 = 1048576, and V_initSpace
        // is a string, both read through toString.
        app.applicationInfo.metaData = Bundle().apply {
            putString("V_aIDOpt", "1")
            putInt("V_adSpace", 1 shl 20)
            putString("V_initSpace", "2MB")
        }
        // Built by class name through the no-argument constructor, so the adapter must keep an
        // accessible one.
        val adapter = Class.forName("com.cleversolutions.adapters.VungleAdapter")
            .getDeclaredConstructor().newInstance() as MediationAdapter
        // GDPR consent is set here, unlike in the tests, so its effect shows in the printed
        // consent status.
        adapter.privacySettings = PrivacySettings(appliesCOPPA = false, outSaleCCPA = true, consentGDPR = true)
        // MREC uses banner_IdMREC, which the adapter prefers over banner_MREC.
        val info = MediationInfo(
            """{"ApplicationID": "example-app", "banner_PlacementID": "BANNER-1", "banner_IdMREC": "MREC-1",
               "inter_PlacementID": "INTER-1", "reward_PlacementID": "REWARD-1"}"""
        )
        println("SDK ${adapter.versionAndVerify}, adapter ${adapter.adapterVersion}, required " +
            "${adapter.getRequiredVersion()}, network class ${adapter.getNetworkClass().qualifiedName}")
        adapter.initialize(app, info)
        println("appID '${adapter.appID}', verifyError '${adapter.verifyError}'")
        // Init success is posted, so reports and SDK state are printed only after the idle.
        looper.idle()
        println("init: ${adapter.reports}; Vungle received ${Vungle.settings}, COPPA ${Vungle.coppaStatus}, " +
            "CCPA ${Vungle.ccpaStatus}, GDPR ${Vungle.consentStatus} ${Vungle.consentMessageVersion}")

        for ((sizeId, size) in listOf(AdSize.BANNER, AdSize.MEDIUM_RECTANGLE).withIndex()) {
            // sizeId is the index times two: 0 for BANNER and 2 for MREC, matching the host's size
            // ids.
            val (banner, second) = List(2) { adapter.initBanner(info, size).apply { this.sizeId = sizeId * 2 } }
            // Without a name, run only requests the ad; a banner is shown by resume.
            run(banner)
            run(second) // refused until the first banner is viewed
            banner.resume()
            looper.idle()
            // The agent's view wraps the VungleBanner as its first child, and the click adds
            // "clicked".
            val view = (banner.getView() as ViewGroup).getChildAt(0).also { it.performClick() }
            println("banner ${size.width}x${size.height}: ${banner.reports}, creative ${banner.creativeIdentifier}, " +
                "view ${view.javaClass.simpleName} ${view.layoutParams.width}x${view.layoutParams.height}")
            // The same second agent asks again after the impression, and this time it may load.
            run(second)
            println("  another agent on its placement, before and after the impression: ${second.reports}")
        }
        run(adapter.initInterstitial(info), "interstitial")
        run(adapter.initRewarded(info), "rewarded")
        // === prints true when the unit carries the very info passed in; type 9 gives null.
        println("bidding unit for a banner: ${adapter.initBidding(0, info, AdSize.BANNER)?.info === info}, " +
            "for an unknown type: ${adapter.initBidding(9, info, null)}")
    }

    /**
     * Mutes before anything else, so the play config built at show time carries muted; it prints
     * the SDK's last muted flag.
     */
    private fun run(agent: MediationAgent, name: String? = null) {
        agent.context = app
        agent.adSettings.mutedAdSounds = true
        if (name != null) agent.showAd() // before it is loaded
        agent.requestAd()
        looper.idle()
        if (name == null) return
        agent.showAd()
        looper.idle()
        println("$name: ${agent.reports}, creative ${agent.creativeIdentifier}, muted ${Vungle.playedMuted}")
    }
}
