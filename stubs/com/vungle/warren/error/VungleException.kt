// Stand-in for the Vungle SDK 6.12's error (see Vungle.kt): an error code and a message.
package com.vungle.warren.error

class VungleException(val exceptionCode: Int) : Exception("Vungle error code $exceptionCode")
