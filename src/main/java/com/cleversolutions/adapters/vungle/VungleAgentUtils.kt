/*
 * Keeps banner ownership per placement, shared by all banner agents, and converts Vungle load
 * exceptions into mediation load failures.
 */
package com.cleversolutions.adapters.vungle

import com.cleversolutions.ads.mediation.MediationAgent
import com.vungle.warren.error.VungleException
import java.lang.ref.WeakReference
import java.util.HashMap

/**
 * Maps each placement to a weak reference to the banner agent currently holding it. A null entry
 * or a cleared reference means the placement is free.
 */
val bannersByPlacement = HashMap<String, WeakReference<VungleBannerAgent>?>()

fun MediationAgent.reportLoadError(e: VungleException?) {
    // A null exception reports "Unknown error". Listed codes get fixed messages, one group
    // forwards the SDK's localized message, and unlisted codes also report "Unknown error".
    if (e == null) return onAdFailedToLoad("Unknown error", 0)

    // Convert Vungle error code to ad load error
    when (e.exceptionCode) {
        1 -> onAdFailedToLoad("No Fill", 3)

        3, 5, 12, 13, 17, 18, 19, 28, 29, 30, 34, 35, 36
        -> onAdFailedToLoad(e.localizedMessage, 6, 360f)

        4, 37 -> onAdFailedToLoad("Ad Expired", 1001, 0f)

        6, 7, 9, 16 -> onAdFailedToLoad("Not initialized", 0)

        8 -> onAdFailedToLoad("Instance already presenting or loading", 0, 5f)

        10, 25 -> onAdFailedToLoad("Operation canceled", 0)

        11, 20, 23, 24, 33, 38 -> onAdFailedToLoad("No connection", 2, 10f)

        14, 21, 22, 26 -> onAdFailedToLoad("Server error", 2)

        15 -> onAdFailedToLoad("Already playing", 0)

        27, 31, 32 -> onAdFailedToLoad("WebView Error", 0)

        else -> {
            onAdFailedToLoad("Unknown error", 0)
        }
    }
}
