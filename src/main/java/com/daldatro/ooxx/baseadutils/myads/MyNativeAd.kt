/*
 * Loads one AdMob native ad for a placement key and draws it into a FrameLayout the caller
 * supplies. refreshAd takes the ad unit ids that MyConfigTools gives for the position, and may
 * switch to the "noset" ids. It then builds an AdLoader with muted video. On load, it fills an
 * inflated AdUnifiedBinding through populateNativeAdView and swaps it into the frame. The instance
 * keeps the ad on screen so that a new load can destroy the old one, and onDestroy releases the
 * last one.
 */
package com.daldatro.ooxx.baseadutils.myads

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.daldatro.ooxx.baseadutils.myadstool.MyConfigTools
import com.daldatro.ooxx.databinding.AdUnifiedBinding
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView

/**
 * Each instance is tied to one position key, and that key chooses both the id list and the
 * referrer gating in refreshAd.
 */
class MyNativeAd(
    position: String
){
    /**
     * Holds the ad now shown, which is destroyed when a newer ad replaces it or when onDestroy
     * runs.
     */
    private var currentNativeAd : NativeAd? = null
    /**
     * This is a var because refreshAd can switch it to MyConfigTools.nativeNoset, and it stays
     * switched for later calls.
     */
    private var normalPosition: String = position
    /**
     * Read once at construction and replaced only together with normalPosition.
     */
    private var adList = MyConfigTools.getConfigNativeAdId(position)
    /**
     * Stays at 0 here, so each refreshAd requests the first id in adList.
     */
    private var currentAdIndex = 0

    fun refreshAd(activity: Activity, adFrameLayout: FrameLayout) {

        // With referrer gating on and no referrer recorded, only the home position shows an ad,
        // and it is switched to the "noset" ids; every other position returns without loading.
        // A later call keeps the "noset" ids that the first one switched to.
        if (MyConfigTools.openReferrer() && !MyConfigTools.containsReferrer() && normalPosition != MyConfigTools.nativeNoset) {
            if ( MyConfigTools.nativeHome != normalPosition) {
                return
            }
            normalPosition = MyConfigTools.nativeNoset
            adList = MyConfigTools.getConfigNativeAdId(normalPosition)
        }

        // With an empty id list, no request is made and the frame keeps whatever it held.
        if (currentAdIndex < adList.size){
            val adUnitId = adList[currentAdIndex]

            val builder = AdLoader.Builder(activity, adUnitId)
            // Runs later, when the ad arrives, so the activity may already be gone by then.
            builder.forNativeAd { nativeAd ->
                if (activity.isDestroyed || activity.isFinishing || activity.isChangingConfigurations) {
                    // An ad that arrives for a dead activity is released at once, and the frame
                    // and currentNativeAd stay untouched.
                    nativeAd.destroy()
                    return@forNativeAd
                }
                // The previous ad is destroyed before the reference is overwritten, so only one
                // live ad is held per instance.
                currentNativeAd?.destroy()
                currentNativeAd = nativeAd
                val inflater = activity.layoutInflater
                // Inflated without a parent; it is attached to adFrameLayout two steps below.
                val binding: AdUnifiedBinding = AdUnifiedBinding.inflate(inflater)
                populateNativeAdView(nativeAd, binding)
                // Clearing first keeps exactly one ad view in the frame across repeated refreshes.
                adFrameLayout.removeAllViews()
                adFrameLayout.addView(binding.root)
                // Each paid event passes the value in micro-units (1,000,000 per currency unit) to
                // MyConfigTools.
                nativeAd.setOnPaidEventListener { adValue ->
                    MyConfigTools.logValueEvent(adValue.valueMicros)
                }
            }

            val videoOptions = VideoOptions.Builder()
                .setStartMuted(true)
                .build()

            val adOptions = NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build()

            builder.withNativeAdOptions(adOptions)

            val adLoader = builder.withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adError.domain
                    adError.code
                    adError.message
                }
            }).build()

            // The request is asynchronous, and the result comes back only through the forNativeAd
            // callback above.
            adLoader.loadAd(AdRequest.Builder().build())
        }

    }

    fun onDestroy() {
        currentNativeAd?.destroy()
    }

    /**
     * First registers every asset view with the NativeAdView, then fills in each asset. A missing
     * asset is hidden: the icon uses GONE so its space collapses, while the other assets use
     * INVISIBLE so the layout keeps its place.
     */
    private fun populateNativeAdView(nativeAd: NativeAd, binding: AdUnifiedBinding) {
        val adView: NativeAdView = binding.root
        adView.mediaView = binding.adMedia
        adView.headlineView = binding.adHeadline
        adView.bodyView = binding.adBody
        adView.callToActionView = binding.adCallToAction
        adView.iconView = binding.adAppIcon
        adView.priceView = binding.adPrice
        adView.starRatingView = binding.adStars
        adView.storeView = binding.adStore
        adView.advertiserView = binding.adAdvertiser

        binding.adHeadline.text = nativeAd.headline

        val mediaContent = nativeAd.mediaContent
        mediaContent?.let {
            binding.adMedia.mediaContent = it
        }

        if (nativeAd.body == null) {
            binding.adBody.visibility = View.INVISIBLE
        } else {
            binding.adBody.visibility = View.VISIBLE
            binding.adBody.text = nativeAd.body
        }

        if (nativeAd.callToAction == null) {
            binding.adCallToAction.visibility = View.INVISIBLE
        } else {
            binding.adCallToAction.visibility = View.VISIBLE
            binding.adCallToAction.text = nativeAd.callToAction
        }

        if (nativeAd.icon == null) {
            binding.adAppIcon.visibility = View.GONE
        } else {
            binding.adAppIcon.setImageDrawable(nativeAd.icon?.drawable)
            binding.adAppIcon.visibility = View.VISIBLE
        }

        if (nativeAd.price == null) {
            binding.adPrice.visibility = View.INVISIBLE
        } else {
            binding.adPrice.visibility = View.VISIBLE
            binding.adPrice.text = nativeAd.price
        }

        if (nativeAd.store == null) {
            binding.adStore.visibility = View.INVISIBLE
        } else {
            binding.adStore.visibility = View.VISIBLE
            binding.adStore.text = nativeAd.store
        }

        if (nativeAd.starRating == null) {
            binding.adStars.visibility = View.INVISIBLE
        } else {
            // starRating is a Double and RatingBar takes a Float, so a value of 4.5 shows as 4.5
            // stars.
            binding.adStars.rating = nativeAd.starRating!!.toFloat()
            binding.adStars.visibility = View.VISIBLE
        }

        if (nativeAd.advertiser == null) {
            binding.adAdvertiser.visibility = View.INVISIBLE
        } else {
            binding.adAdvertiser.text = nativeAd.advertiser
            binding.adAdvertiser.visibility = View.VISIBLE
        }

        // After this call, only the call-to-action button takes clicks.
        disableViewClickability(adView, binding.adCallToAction)

        // This runs after the asset views are registered and filled, so the SDK binds the ad to a
        // complete view.
        adView.setNativeAd(nativeAd)


        // The video controller is reached only when the ad has media content.
        val vc = mediaContent?.videoController

        if (vc != null && mediaContent?.hasVideoContent() == true) {
            vc.videoLifecycleCallbacks =
                object : VideoController.VideoLifecycleCallbacks() {
                    override fun onVideoEnd() {
                        super.onVideoEnd()
                    }
                }
        }
    }
    /**
     * Walks the view tree depth first. excludeView itself stays clickable, but if excludeView is a
     * ViewGroup, its children are still disabled.
     */
    private fun disableViewClickability(view: View, excludeView: View) {
        if (view != excludeView) {
            view.isClickable = false
            view.isEnabled = false
        }

        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val childView = view.getChildAt(i)
                disableViewClickability(childView, excludeView)
            }
        }
    }
}
