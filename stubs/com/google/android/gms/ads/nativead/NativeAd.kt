// Stand-in for Google Mobile Ads (not served here): a native ad, blank here: a headline and no
// other asset.
package com.google.android.gms.ads.nativead

import android.graphics.drawable.Drawable
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.OnPaidEventListener

class NativeAd internal constructor(val headline: String?) {

    /**
     * Every asset but the headline is always null here, unlike real ads.
     */
    val body: String? = null
    val callToAction: String? = null
    val icon: Image? = null
    val price: String? = null
    val store: String? = null
    val starRating: Double? = null
    val advertiser: String? = null
    val mediaContent: MediaContent? = null

    /** A blank ad holds nothing to release. */
    fun destroy() {
    }

    /** A blank ad earns nothing, so the listener is never called. */
    fun setOnPaidEventListener(listener: OnPaidEventListener?) {
    }

    abstract class Image {
        abstract val drawable: Drawable?
    }

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(nativeAd: NativeAd)
    }
}
