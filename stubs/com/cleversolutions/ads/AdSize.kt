// Stand-in for the mediation SDK's banner size (the SDK is its maker's own and can't be had here).
package com.cleversolutions.ads

data class AdSize(val width: Int, val height: Int) {
    companion object {
        val BANNER = AdSize(320, 50)
        val LEADERBOARD = AdSize(728, 90)
        val MEDIUM_RECTANGLE = AdSize(300, 250)
    }
}
