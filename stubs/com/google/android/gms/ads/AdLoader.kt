// Stand-in for Google Mobile Ads (not served here): the loader of native ads.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

class AdLoader private constructor(
    private val adUnitId: String,
    private val onNativeAdLoaded: NativeAd.OnNativeAdLoadedListener?,
    private val adListener: AdListener?
) {

    /** A well-formed id loads a blank ad titled "Ad"; any other id fails to load. */
    fun loadAd(request: AdRequest) {
        AdServiceStandIn.answerLater {
            val error = AdServiceStandIn.loadError(adUnitId)
            if (error == null) {
                onNativeAdLoaded?.onNativeAdLoaded(NativeAd("Ad"))
            } else {
                adListener?.onAdFailedToLoad(error)
            }
        }
    }

    /**
     * The context is unused in this stub, unlike the SDK's loader, which uses it.
     */
    class Builder(context: Context, private val adUnitId: String) {
        private var onNativeAdLoaded: NativeAd.OnNativeAdLoadedListener? = null
        private var adListener: AdListener? = null

        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener) = apply { onNativeAdLoaded = listener }

        /** Blank ads have no video, so the options change nothing. */
        fun withNativeAdOptions(options: NativeAdOptions) = this

        fun withAdListener(listener: AdListener) = apply { adListener = listener }

        fun build() = AdLoader(adUnitId, onNativeAdLoaded, adListener)
    }
}
