package com.daldatro.ooxx

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.daldatro.ooxx.baseadutils.myads.CacheMyInterstitialAd
import com.daldatro.ooxx.baseadutils.myadstool.MyConfigTools
import com.google.android.material.internal.EdgeToEdgeUtils

/**
 * Hosts [SpeedNetFragment]; going back shows the cached back ad and then returns to [MainActivity].
 */
class TestSpeedReActivity : AppCompatActivity() {
    private lateinit var testBack: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EdgeToEdgeUtils.applyEdgeToEdge(window, true)
        setContentView(R.layout.lay_test_result)
        onBackPressedCallBack()

        // The back image takes the same path as system back.
        testBack = findViewById(R.id.test_back)
        testBack.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        // On recreation the fragment manager restores the fragment already there.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_holder_test, SpeedNetFragment())
                .commitAllowingStateLoss()
        }
    }

    private fun startScreen() {
        startActivity(Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
    }

    private fun onBackPressedCallBack() {
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                CacheMyInterstitialAd.showCacheAd(
                    this@TestSpeedReActivity,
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
}
