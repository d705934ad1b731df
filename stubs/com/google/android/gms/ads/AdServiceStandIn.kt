// Stand-in for Google Mobile Ads (not served here): what the ad network would answer, done locally.
package com.google.android.gms.ads

import android.os.Handler
import android.os.Looper

/**
 * Answers every request later on the main looper, never inside the call. A well-formed ad unit id
 * (ca-app-pub-<digits>/<digits>) gets a blank ad; any other id gets a load error.
 */
internal object AdServiceStandIn {

    private val adUnitIdForm = Regex("ca-app-pub-\\d+/\\d+")

    fun answerLater(answer: () -> Unit) {
        Handler(Looper.getMainLooper()).post(answer)
    }

    /** Null when [adUnitId] loads, else the error the load reports. */
    fun loadError(adUnitId: String): LoadAdError? =
        if (adUnitIdForm.matches(adUnitId)) null
        else LoadAdError(1, "Malformed ad unit id: $adUnitId", "com.google.android.gms.ads")
}
