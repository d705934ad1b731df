/*
 * Shows the result screen with a native ad and routes every exit through a cached interstitial
 * before returning to MainActivity. The on-screen back image forwards its click to the back
 * dispatcher, so it and the system back key take the same path. The registered callback shows the
 * cached ad for the allBack position and calls startScreen whether the ad is dismissed or fails to
 * show. onDestroy releases the native ad.
 */
package com.daldatro.ooxx

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.daldatro.ooxx.baseadutils.myads.CacheMyInterstitialAd
import com.daldatro.ooxx.baseadutils.myads.MyNativeAd
import com.daldatro.ooxx.baseadutils.myadstool.MyConfigTools
import com.google.android.material.internal.EdgeToEdgeUtils

class DisSuccedActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate right after setContentView, before anything reads it.
     */
    private lateinit var disSuccedBack: ImageView

    private val disSuccedNativeAd = MyNativeAd(MyConfigTools.nativeSuccess)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EdgeToEdgeUtils.applyEdgeToEdge(window, true) //越边界
        setContentView(R.layout.lay_dissucc_ed)
        disSuccedBack = findViewById(R.id.dissed_back)
        disSuccedBack.setOnClickListener{
            // Going through the dispatcher rather than finish() means this tap also reaches the
            // callback registered below.
            onBackPressedDispatcher.onBackPressed()
        }
        onBackPressedCallBack()

        disSuccedNativeAd.refreshAd(this, findViewById(R.id.dissucced_native))
    }

    /**
     * Returns to the MainActivity below, closing the screens above it.
     */
    fun startScreen() {
        // With CLEAR_TOP, SINGLE_TOP keeps the existing MainActivity instance and hands it the
        // intent through onNewIntent instead of recreating it.
        startActivity(Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
    }

    private fun onBackPressedCallBack() {
        //返回时先展示缓存的插屏广告，再回到主页
        val callback = object : OnBackPressedCallback(true) {
            // Replaces default back handling entirely, so this activity only leaves through
            // startScreen.
            override fun handleOnBackPressed() {
                // Dismissal and failure both lead to startScreen, so the navigation is the same
                // whether or not an ad is shown.
                CacheMyInterstitialAd.showCacheAd(
                    this@DisSuccedActivity,
                    MyConfigTools.allBack,
                    onDismissedCallback = {
                        startScreen()
                    },
                    onFailureCallback = {
                        startScreen()
                    },
                )
            }
        }
        onBackPressedDispatcher.addCallback(callback)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the native ad that was loaded in onCreate.
        disSuccedNativeAd.onDestroy()
    }
}
