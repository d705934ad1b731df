/*
 * Keeps at most one preloaded interstitial per position and shows it on demand, clearing the entry
 * so a cached ad is shown only once. The map is filled by cacheAd, which MyInterstitialAd calls
 * when a background load succeeds. Each impression of a cached ad records show counts and starts
 * such a background load, so the next request for that position can be served from the cache.
 */
package com.daldatro.ooxx.baseadutils.myads

import android.app.Activity
import com.daldatro.ooxx.baseadutils.myadstool.MyConfigTools
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd

object CacheMyInterstitialAd {

    /**
     * A null value marks a position whose ad was already shown and has not been refilled yet.
     */
    private val cacheMap = mutableMapOf<String, InterstitialAd?>()

    /**
     * A second ad for the same position overwrites the first.
     */
    fun cacheAd(position: String, interstitialAd: InterstitialAd){
        cacheMap[position] = interstitialAd
    }


    fun showCacheAd(activity: Activity,position: String, onFailureCallback:() -> Unit,
                    onDismissedCallback:() -> Unit,){

        fun saveOneClickCount(position: String) = MyConfigTools.savePositionClickCount(position)
        fun saveAllClick(position: String) = MyConfigTools.saveAllClickCount()
        fun saveOneShowCount(position: String) = MyConfigTools.savePositionShowCount(position)
        fun saveAllShow(position: String) = MyConfigTools.saveAllShowCount()
        // When nothing is cached for the position, a fresh ad is loaded and shown with the
        // caller's callbacks instead.
        cacheMap[position]?.run {
            show(activity)
            fullScreenContentCallback = object : FullScreenContentCallback(){
                override fun onAdDismissedFullScreenContent() {
                    onDismissedCallback()
                }

                override fun onAdClicked() {
                    saveOneClickCount(position)
                    saveAllClick(position)
                }

                override fun onAdImpression() {
                    saveOneShowCount(position)
                    saveAllShow(position)
                    // Preloads the next ad for this position without showing it. Its empty
                    // callbacks mean a failed refill goes unreported.
                    MyInterstitialAd(activity,position,{},{}).loadAndShowByPosition(false)
                }
            }

            setOnPaidEventListener {
                MyConfigTools.logValueEvent(it.valueMicros)
            }
            // Until the refill finishes, calls for this position take the load-and-show fallback.
            cacheMap[position] = null
        } ?: MyInterstitialAd(activity,position,onFailureCallback,onDismissedCallback).loadAndShowByPosition(true)
    }
}
