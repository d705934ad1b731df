/*
 * Shows a start screen that loads and shows an interstitial ad for the speed-test start position,
 * then opens TestSpeedReActivity. onCreate sets things up in order: the layout, a back handler
 * that blocks leaving, then the ad. Both of the ad's callbacks end in startScreen.
 */
package com.daldatro.ooxx

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.daldatro.ooxx.baseadutils.myads.MyInterstitialAd
import com.daldatro.ooxx.baseadutils.myadstool.MyConfigTools
import com.google.android.material.internal.EdgeToEdgeUtils

class SpeedTestActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EdgeToEdgeUtils.applyEdgeToEdge(window, true)
        setContentView(R.layout.lay_test_start)
        onBackPressedCallBack()
        MyInterstitialAd(this, MyConfigTools.startSpeed, {
            // This path waits 3333 ms on the main thread before opening the next screen, while the
            // other callback opens it at once.
            Handler(Looper.getMainLooper()).postDelayed({
                startScreen()
            }, 3333)

        }, {
            startScreen()
        }).loadAndShowByPosition(nowShow = true)

    }

    private fun startScreen() {
        startActivity(Intent(this, TestSpeedReActivity::class.java));
    }

    private fun onBackPressedCallBack() {
        // Swallows back presses on this screen
        val callBack = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {

            }
        };
        // The callback is registered enabled, so it handles back instead of the default finish.
        onBackPressedDispatcher.addCallback(callBack)
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
