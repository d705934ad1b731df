package com.daldatro.ooxx

import android.content.Intent
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.daldatro.ooxx.baseadutils.myads.MyInterstitialAd
import com.daldatro.ooxx.baseadutils.myadstool.FirebaseHelper
import com.daldatro.ooxx.baseadutils.myadstool.MyConfigTools

/**
 * The launcher, shown again on each return from the background: loads the remote config, shows
 * the loading interstitial, then goes on to [MainActivity] if it started the task.
 */
class AgilityLoadScreen : AppCompatActivity() {

    // Either config callback may come more than once; only the first shows the ad.
    private var configHandled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lay_load)
        onBackPressedCallBack()
        FirebaseHelper.getConfigInit(object : FirebaseHelper.FirebaseHelperCallback {
            override fun onConfigFetched() {
                showLoadingAd()
            }

            override fun onConfigFailed() {
                showLoadingAd()
            }
        })
    }

    private fun showLoadingAd() {
        if (configHandled) {
            return
        }
        configHandled = true
        MyInterstitialAd(
            this,
            MyConfigTools.loadingAd,
            onFailureCallback = { next() },
            onDismissedCallback = { next() },
        ).loadAndShowByPosition(true)
    }

    private fun next() {
        // On a return from the background the resumed activity lies below, so this screen just
        // closes over it.
        if (isTaskRoot) {
            startActivity(Intent(this, MainActivity::class.java))
        }
        finish()
    }

    private fun onBackPressedCallBack() {
        // Swallows back presses while the config and the ad load.
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
            }
        }
        onBackPressedDispatcher.addCallback(callback)
    }
}
