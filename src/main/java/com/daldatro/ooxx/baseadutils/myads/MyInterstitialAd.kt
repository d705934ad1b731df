/*
 * Loads an interstitial for a position by trying its configured ad unit IDs in order, moving to
 * the next ID after each load failure. It then either shows the loaded ad or passes it to
 * CacheMyInterstitialAd. Construction reads the ID list and load permission for the position.
 * loadAndShowByPosition may replace both with the noset position's config when the referrer check
 * applies. Show, click and paid events are recorded through MyConfigTools.
 */
package com.daldatro.ooxx.baseadutils.myads

import android.app.Activity
import com.daldatro.ooxx.baseadutils.myadstool.MyConfigTools
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class MyInterstitialAd(private val activity: Activity,
                       position: String,
                       private val onFailureCallback: () -> Unit,
                       private val onDismissedCallback: () -> Unit) {

    private var adList : List<String>
    private var normalPosition: String
    /**
     * False makes every call report failure without loading anything.
     */
    private var isCanLoad = true
    /**
     * The index is never reset, so reusing an instance continues from where its last sequence
     * stopped. An exhausted instance fails at once.
     */
    private var currentAdIndex = 0
    private var saveOneClickCount :(String) -> Unit
    private var saveAllClick :(String) -> Unit
    private var saveOneShowCount :(String) -> Unit
    private var saveAllShow :() -> Unit

    init {
        // Runs on every construction, including the background preloads started by
        // CacheMyInterstitialAd.
        MyConfigTools.saveStartTime()
        normalPosition = position
        adList = MyConfigTools.getConfigInterstitialAdId(normalPosition)
        isCanLoad = MyConfigTools.isCanLoad(normalPosition)
        saveOneClickCount = { MyConfigTools.savePositionClickCount(normalPosition) }
        saveAllClick = {MyConfigTools.saveAllClickCount()}
        saveOneShowCount = { MyConfigTools.savePositionShowCount(normalPosition) }
        saveAllShow = { MyConfigTools.saveAllShowCount() }
    }


    /**
     * With nowShow true, the loaded ad is shown with this instance's callbacks. With false, it is
     * cached and no callback runs on success. Example: with adList [A, B], if A fails and B loads,
     * B is shown or cached. If both fail, the index reaches 2, the else branch runs, and
     * onFailureCallback fires once.
     */
    fun loadAndShowByPosition(nowShow: Boolean){
        // With referrer checking on and no referrer stored, only the position equal to succed may
        // load; it is then switched to the noset position and its config, which a retry keeps.
        if (MyConfigTools.openReferrer() && !MyConfigTools.containsReferrer() && normalPosition != MyConfigTools.noset) {
            if (MyConfigTools.succed != normalPosition) {
                onFailureCallback()
                return
            }
            normalPosition = MyConfigTools.noset
            adList = MyConfigTools.getConfigInterstitialAdId(normalPosition)
            isCanLoad = MyConfigTools.isCanLoad(normalPosition)
        }
        if (!isCanLoad){
            onFailureCallback()
            return
        }
        // Reaching the end of adList, including when the list is empty, reports failure once
        // through onFailureCallback.
        if (currentAdIndex < adList.size) {
            InterstitialAd.load(activity, adList[currentAdIndex], AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // Each failure advances the index before the recursive call, so at most
                    // adList.size loads are attempted.
                    currentAdIndex++
                    loadAndShowByPosition(nowShow)
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    if (nowShow){
                        interstitialAd.show(activity)
                        interstitialAd.fullScreenContentCallback = object : FullScreenContentCallback(){
                            override fun onAdDismissedFullScreenContent() {
                                // Dismissal, not load, triggers onDismissedCallback, so callers
                                // resume only after the ad closes.
                                onDismissedCallback()
                            }

                            override fun onAdClicked() {
                                // After a referrer switch, normalPosition is noset, so the counts
                                // are saved under noset, not the caller's position.
                                saveOneClickCount(normalPosition)
                                saveAllClick(normalPosition)
                            }

                            override fun onAdImpression() {
                                saveOneShowCount(normalPosition)
                                saveAllShow()
                            }
                        }
                        interstitialAd.setOnPaidEventListener { MyConfigTools.logValueEvent(it.valueMicros)}
                    }else{
                        // The ad is cached under normalPosition. After a referrer switch this is
                        // noset, so a later showCacheAd for the original position will not find
                        // it.
                        CacheMyInterstitialAd.cacheAd(normalPosition,interstitialAd)
                    }
                }
            })
        }  else {
            onFailureCallback()
        }
    }
}
