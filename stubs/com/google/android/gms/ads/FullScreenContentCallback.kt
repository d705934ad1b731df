// Stand-in for Google Mobile Ads (not served here): events of a full-screen (interstitial) ad.
package com.google.android.gms.ads

abstract class FullScreenContentCallback {

    open fun onAdDismissedFullScreenContent() {}

    /** Never called by the stand-in: nobody clicks a blank ad. */
    open fun onAdClicked() {}

    open fun onAdImpression() {}
}
