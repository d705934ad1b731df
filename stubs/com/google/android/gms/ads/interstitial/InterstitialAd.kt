// Stand-in for Google Mobile Ads (not served here): a full-screen ad, blank here.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdServiceStandIn
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnPaidEventListener

class InterstitialAd private constructor() {

    var fullScreenContentCallback: FullScreenContentCallback? = null

    /**
     * Reports the impression, then the dismissal, each on the main looper after this returns;
     * the callback is read when each report runs, so one set right after show is told.
     */
    fun show(activity: Activity) {
        // Dismissal follows the impression at once here, while the real SDK reports it only when
        // the user closes the ad.
        AdServiceStandIn.answerLater { fullScreenContentCallback?.onAdImpression() }
        AdServiceStandIn.answerLater { fullScreenContentCallback?.onAdDismissedFullScreenContent() }
    }

    /** A blank ad earns nothing, so the listener is never called. */
    fun setOnPaidEventListener(listener: OnPaidEventListener?) {
    }

    companion object {
        /** A well-formed id loads a blank ad; any other id fails to load. */
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            AdServiceStandIn.answerLater {
                val error = AdServiceStandIn.loadError(adUnitId)
                if (error == null) callback.onAdLoaded(InterstitialAd()) else callback.onAdFailedToLoad(error)
            }
        }
    }
}
