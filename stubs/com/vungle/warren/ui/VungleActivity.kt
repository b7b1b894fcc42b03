// Stand-in for the Vungle SDK 6.12's full-screen activity (see Vungle.kt), the network's class.
package com.vungle.warren.ui

import android.app.Activity

/**
 * Empty, unlike the Vungle SDK's activity, which plays the ads.
 */
class VungleActivity : Activity()
