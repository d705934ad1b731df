/*
 * Shows an in-progress screen that plays an interstitial ad on entry and then forwards to
 * DisSuccedActivity, while a native ad fills the layout's slot. Navigation happens only from the
 * ad's callbacks: after dismissal it waits 3333 ms, and on failure it moves on at once. Back
 * presses are swallowed, so the user can leave only through that forward path.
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

class DisSuccIngActivity : AppCompatActivity() {

    /**
     * Built with the activity, so refreshAd in onCreate and onDestroy act on the same instance.
     */
    private val disSuccNativeAd = MyNativeAd(MyConfigTools.nativeSuccess)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EdgeToEdgeUtils.applyEdgeToEdge(window, true) //越边界
        setContentView(R.layout.lay_dissucc_ing)
        onBackPressedCallBack()
        // The only calls to startScreen are in these two callbacks.
        MyInterstitialAd(
            this,
            MyConfigTools.disSucced,
            onDismissedCallback = { //插屏播放完再跳转
                Handler(Looper.getMainLooper()).postDelayed(
                    { startScreen() },
                    3333,
                )
            },
            onFailureCallback = { startScreen() },
        ).loadAndShowByPosition(true)

        disSuccNativeAd.refreshAd(this, findViewById(R.id.dising_native))
    }

    /**
     * This activity is not finished here, so it stays in the back stack under DisSuccedActivity
     * until that screen's CLEAR_TOP return removes it.
     */
    private fun startScreen() {
        startActivity(Intent(this, DisSuccedActivity::class.java))
    }

    private fun onBackPressedCallBack() {
        //禁用返回键
        val callback = object : OnBackPressedCallback(true) {
            // The empty body consumes the press, because an enabled callback replaces the default
            // finish.
            override fun handleOnBackPressed() {
            }
        }
        onBackPressedDispatcher.addCallback(callback)
    }

    override fun onDestroy() {
        super.onDestroy()
        disSuccNativeAd.onDestroy()
    }

}
