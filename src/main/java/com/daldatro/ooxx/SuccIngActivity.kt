/*
 * Shows a progress screen with a native ad and an interstitial for the success position, then
 * opens SuccedActivity. onCreate sets the layout, blocks back presses, starts the interstitial and
 * fills the native slot. Both interstitial callbacks lead to startScreen, one of them after a
 * delay.
 */
package com.daldatro.ooxx

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.daldatro.ooxx.baseadutils.myads.MyInterstitialAd
import com.daldatro.ooxx.baseadutils.myads.MyNativeAd
import com.daldatro.ooxx.baseadutils.myadstool.MyConfigTools
import com.google.android.material.internal.EdgeToEdgeUtils

class SuccIngActivity : AppCompatActivity() {

    /**
     * It uses the same nativeSuccess position as SuccedActivity. Its view comes from the layout
     * set in onCreate, so refreshAd has to follow setContentView.
     */
    private val succingNativeAd = MyNativeAd(MyConfigTools.nativeSuccess)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EdgeToEdgeUtils.applyEdgeToEdge(window, true)
        setContentView(R.layout.lay_succ_ing)
        onBackPressedCallBack()
        MyInterstitialAd(this, MyConfigTools.succed, {
            // This path waits 3333 ms before moving on, while the other callback moves on
            // immediately.
            Handler(Looper.getMainLooper()).postDelayed({
                startScreen()
            }, 3333)

        }, {
            startScreen()
        }).loadAndShowByPosition(nowShow = true)
        succingNativeAd.refreshAd(this, findViewById(R.id.succing_native))
    }

    private fun startScreen() {
        startActivity(Intent(this, SuccedActivity::class.java));
    }

    private fun onBackPressedCallBack() {
        // Swallows back presses on this screen
        val callBack = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {

            }
        };
        onBackPressedDispatcher.addCallback(callBack)
    }

}
