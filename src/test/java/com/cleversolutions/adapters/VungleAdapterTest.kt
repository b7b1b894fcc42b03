/*
 * Drives the Vungle adapter and its banner and full-screen agents against the Vungle SDK classes
 * under Robolectric, and checks what each one reports to the host's report lists. Every SDK and
 * host callback is posted to the main looper, so a step that should see a callback idles the
 * shadow looper first, and a check made before idling sees only the synchronous part. The Vungle
 * object keeps init state, loaded placements and privacy flags across calls within a test. Tests
 * that need an initialised SDK therefore call start(), and a later agent sees ads that an earlier
 * one loaded on the same placement.
 */
package com.cleversolutions.adapters

import android.os.Bundle
import android.os.Looper
import com.cleversolutions.adapters.vungle.VungleBannerAgent
import com.cleversolutions.adapters.vungle.VungleFullscreenAgent
import com.cleversolutions.adapters.vungle.reportLoadError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.PrivacySettings
import com.vungle.warren.Vungle
import com.vungle.warren.Vungle.Consent.OPTED_IN
import com.vungle.warren.Vungle.Consent.OPTED_OUT
import com.vungle.warren.VungleBanner
import com.vungle.warren.VungleSettings
import com.vungle.warren.error.VungleException
import com.vungle.warren.ui.VungleActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VungleAdapterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    /**
     * Settings shared by most tests: app id "app", banner placement "B", and MREC placement "M"
     * under banner_MREC.
     */
    private val info = MediationInfo("""{"ApplicationID": "app", "banner_PlacementID": "B", "banner_MREC": "M"}""")

    /**
     * Initialises and then idles the main looper, so the SDK's posted init success has reached the
     * adapter before the test goes on.
     */
    private fun VungleAdapter.start() = apply {
        initialize(app, info)
        looper.idle()
    }

    /**
     * Gives the agent the app as context, requests an ad and idles so the posted load callback has
     * run. It returns the same agent with its own type, so calls can be chained.
     */
    private fun <T : MediationAgent> T.load() = apply {
        context = app
        requestAd()
        looper.idle()
    }

    @Test
    fun identity() {
        val adapter = VungleAdapter()
        // The expected SDK version matches BuildConfig.VERSION_NAME of the Vungle classes, and the
        // adapter's version adds a fourth part.
        assertEquals(listOf("6.12.0", "6.12.0.3", "6.12.0"),
            listOf(adapter.versionAndVerify, adapter.adapterVersion, adapter.getRequiredVersion()))
        assertEquals(VungleActivity::class, adapter.getNetworkClass())
    }

    @Test
    fun settingsKeepAnAppIdAlreadySetAndRefuseAnEmptyOne() {
        val adapter = VungleAdapter()
        // prepareSettings takes appID from ApplicationID while appID is empty, and leaves
        // verifyError empty when an id is present.
        adapter.prepareSettings(info)
        assertEquals("app" to "", adapter.appID to adapter.verifyError)
        // An id set beforehand is kept over the one in the settings.
        adapter.appID = "set"
        adapter.prepareSettings(info)
        assertEquals("set", adapter.appID)
        // With no id anywhere, initialize stops at verifyError and reports the failure at once,
        // without reaching initMain or the looper.
        adapter.appID = ""
        adapter.initialize(app, MediationInfo("{}"))
        assertEquals(listOf("init failed: App Id is empty"), adapter.reports)
    }

    @Test
    fun initSetsCoppaFirstAndPushesCcpaAfterSuccessLeavingAbsentGdprAlone() {
        // Seeds the SDK's global CCPA and GDPR state so the test can tell what the adapter
        // changed.
        Vungle.updateCCPAStatus(OPTED_IN)
        Vungle.updateConsentStatus(OPTED_IN, "0")
        val adapter = VungleAdapter()
        adapter.privacySettings = PrivacySettings(appliesCOPPA = true, outSaleCCPA = true)
        adapter.initialize(app, info)
        // Before idling, COPPA has already reached the SDK while CCPA still holds the seeded
        // OPTED_IN, so CCPA waits for the init success.
        assertEquals(true to OPTED_IN, Vungle.coppaStatus to Vungle.ccpaStatus)
        looper.idle()
        assertEquals(listOf("initialized"), adapter.reports)
        // outSaleCCPA true becomes OPTED_OUT. consentGDPR is null, so the seeded consent and
        // message version stay.
        assertEquals(OPTED_OUT, Vungle.ccpaStatus)
        assertEquals(OPTED_IN to "0", Vungle.consentStatus to Vungle.consentMessageVersion)
    }

    @Test
    fun metaDataRules() {
        // getMetaData reads every value through toString, so the Int 4096 arrives as "4096".
        val metaData = Bundle().apply {
            putString("V_aIDOpt", "0")
            putString("V_adSpace", "1MB")
            putInt("V_initSpace", 4096)
        }
        app.applicationInfo.metaData = metaData
        VungleAdapter().start()
        val defaults = VungleSettings.Builder().build()
        // Expected: minimumSpaceForInit 4096 from V_initSpace and androidIdOptOut false for "0".
        // minimumSpaceForAd stays at its default although V_adSpace is "1MB", and banner refresh
        // is disabled though no key asks for it.
        assertEquals(defaults.copy(minimumSpaceForInit = 4096, bannerRefreshDisabled = true), Vungle.settings)
        // With "no" in place of "0", the Android id opt-out is set.
        metaData.putString("V_aIDOpt", "no")
        VungleAdapter().start()
        assertTrue(Vungle.settings!!.androidIdOptOut)
    }

    @Test
    fun initInProgressIsDeferredAndOtherErrorsFail() {
        // This init is left unidled, so the SDK is still initialising when the second asks. The
        // SDK posts code 8 to the second after the first's success.
        VungleAdapter().initialize(app, info)
        val second = VungleAdapter().start()
        // Code 8 is not reported as a failure. The second adapter reports success only later, from
        // a delayed task that runs within 2000 ms.
        assertEquals(listOf<String>(), second.reports)
        looper.idleFor(Duration.ofMillis(2000))
        // Other init errors fail: a code reports the exception's message, and null reports Unknown
        // error.
        second.onError(VungleException(2))
        second.onError(null)
        assertEquals(listOf("initialized", "init failed: Vungle error code 2", "init failed: Unknown error"),
            second.reports)
    }

    @Test
    fun bannerLoadsRendersOnceClicksAndDisposes() {
        // Placement "B" comes from banner_PlacementID.
        val agent = VungleAdapter().start().initBanner(info, AdSize.BANNER).load() as VungleBannerAgent
        agent.resume()
        agent.resume()
        looper.idle()
        val view = agent.container!!.getChildAt(0) as VungleBanner
        // The size in pixels is dp times density, and Robolectric's default density of 1 keeps
        // 320x50.
        assertEquals(320 to 50, view.layoutParams.width to view.layoutParams.height)
        view.performClick()
        // Banners report no "shown"; the impression only sets the creative id, "creative-" plus a
        // counter.
        assertEquals(listOf("loaded", "clicked"), agent.reports)
        assertTrue(agent.creativeIdentifier!!.startsWith("creative-"))
        // The view is destroyed in a posted task, so the idle must come before destroyed is read;
        // getView is then null.
        agent.disposeAd()
        looper.idle()
        assertEquals(true to null, view.destroyed to agent.getView())
    }

    @Test
    fun bannerPlacementKeys() {
        val adapter = VungleAdapter()
        val mrec = MediationInfo("""{"banner_IdMREC": "first", "banner_MREC": "second"}""")
        // Before any load, creativeIdentifier holds the placement id, which shows the key chosen:
        // banner_IdMREC wins over banner_MREC.
        assertEquals("first", adapter.initBanner(mrec, AdSize.MEDIUM_RECTANGLE).creativeIdentifier)
        assertEquals("M", adapter.initBanner(info, AdSize.MEDIUM_RECTANGLE).creativeIdentifier)
        // Leaderboard uses the plain banner placement.
        assertEquals("B", adapter.initBanner(info, AdSize.LEADERBOARD).creativeIdentifier)
        // 320x32 matches no Vungle banner size, so initBanner throws.
        val failure = runCatching { adapter.initBanner(info, AdSize(320, 32)) }.exceptionOrNull()
        assertTrue(failure is UnsupportedOperationException)
    }

    @Test
    fun oneBannerAgentPerPlacementUntilItsImpression() {
        VungleAdapter().start()
        // Three agents built directly on one placement, "lock", all sharing the SDK's state.
        val (first, second, third) = List(3) { VungleBannerAgent("lock", null) }
        first.load()
        second.load()
        // While the first agent holds the placement, the second fails with the mapping of code 8:
        // code 0 and a 5 s retry delay.
        assertEquals(listOf("failed: Instance already presenting or loading, code 0, delay 5.0"), second.reports)
        first.resume()
        looper.idle()
        val shown = first.container!!.getChildAt(0) as VungleBanner
        // Once the first agent's impression has run, the second loads and the first agent's view
        // is destroyed.
        assertEquals("loaded", second.load().reports.last())
        assertTrue(shown.destroyed)
        // Disposing the second agent, loaded but never shown, also frees the placement for a
        // third.
        second.disposeAd()
        looper.idle()
        assertEquals(listOf("loaded"), third.load().reports)
    }

    @Test
    fun interstitialFailsBeforeReadyThenShowsMutedAsSetAtShowTime() {
        val settings = MediationInfo("""{"inter_PlacementID": "I"}""")
        val agent = VungleAdapter().start().initInterstitial(settings) as VungleFullscreenAgent
        // Showing before a load fails at once with "Ad not ready".
        agent.showAd()
        agent.load()
        // Muting after the load still takes effect, because the flag is read at show time.
        agent.adSettings.mutedAdSounds = true
        agent.showAd()
        looper.idle()
        // A click after close is still reported. The SDK's reward callback and its second end
        // callback add nothing for an interstitial.
        agent.onAdClick("I")
        assertEquals(listOf("show failed: Ad not ready", "loaded", "shown", "completed", "closed", "clicked"),
            agent.reports)
        assertEquals(true, Vungle.playedMuted)
    }

    @Test
    fun rewardedReportsTheReward() {
        val agent = VungleAdapter().start().initRewarded(MediationInfo("""{"reward_PlacementID": "R"}""")).load()
        agent.showAd()
        looper.idle()
        // The reward shows as "completed" between "shown" and "closed".
        assertEquals(listOf("loaded", "shown", "completed", "closed"), agent.reports)
    }

    @Test
    fun fullscreenReportsAPlayableAdAtOnceAndIgnoresOtherPlacements() {
        VungleAdapter().start()
        // Another agent loads placement "ready" into the SDK.
        VungleFullscreenAgent("ready", null).load()
        val agent = VungleFullscreenAgent("ready", null).apply { context = app }
        // Not idled: the SDK can already play "ready", so this agent reports loaded before any
        // callback runs.
        agent.requestAd()
        val atOnce = agent.reports.toList()
        looper.idle()
        // Callbacks for another placement or for null are ignored, so the list stays as it was.
        listOf("other", null).forEach {
            agent.onAdStart(it)
            agent.onAdEnd(it)
            agent.onAdClick(it)
            agent.onAdRewarded(it)
            agent.onError(it, VungleException(1))
        }
        assertEquals(listOf("loaded") to listOf("loaded"), atOnce to agent.reports)
    }

    @Test
    fun biddingNeedsAKeyThatNamesAPlacement() {
        val adapter = VungleAdapter()
        // adType 0 with a size maps to banner_PlacementID, which info has, so the unit carries
        // that same info.
        assertSame(info, adapter.initBidding(0, info, AdSize.BANNER)!!.info)
        // Type 9 has no settings key.
        assertNull(adapter.initBidding(9, info, null))
        // The rewarded key, reward_PlacementID, is missing from info, so no unit is made.
        assertNull(adapter.initBidding(2, info, null))
    }

    @Test
    fun loadErrorsMapToTheHostsMessageCodeAndDelay() {
        // mapOf keeps insertion order, so the reports come out in table order. Code 3 keeps the
        // exception's own message, and code 2 falls back as null does.
        val expected = mapOf(
            null to "Unknown error, code 0, delay -1.0",
            1 to "No Fill, code 3, delay -1.0",
            3 to "Vungle error code 3, code 6, delay 360.0",
            37 to "Ad Expired, code 1001, delay 0.0",
            9 to "Not initialized, code 0, delay -1.0",
            8 to "Instance already presenting or loading, code 0, delay 5.0",
            25 to "Operation canceled, code 0, delay -1.0",
            38 to "No connection, code 2, delay 10.0",
            26 to "Server error, code 2, delay -1.0",
            15 to "Already playing, code 0, delay -1.0",
            32 to "WebView Error, code 0, delay -1.0",
            2 to "Unknown error, code 0, delay -1.0"
        )
        val agent = VungleFullscreenAgent("p", null)
        // A null key passes no exception at all.
        expected.keys.forEach { agent.reportLoadError(it?.let(::VungleException)) }
        assertEquals(expected.values.map { "failed: $it" }, agent.reports)
    }
}
