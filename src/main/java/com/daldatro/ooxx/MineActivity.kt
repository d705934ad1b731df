/*
 * Shows the mine screen by loading its layout and placing a MineFragment into the holder on first
 * creation. Both the system back action and the back image go through one back callback registered
 * in onCreate. That callback asks CacheMyInterstitialAd to show a cached ad for
 * MyConfigTools.allBack, and whether the ad is dismissed or fails, it calls startScreen to bring
 * MainActivity forward.
 */
package com.daldatro.ooxx

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.daldatro.ooxx.baseadutils.myads.CacheMyInterstitialAd
import com.daldatro.ooxx.baseadutils.myadstool.MyConfigTools
import com.google.android.material.internal.EdgeToEdgeUtils

/**
 * Hosts [MineFragment]; going back shows a cached interstitial ad and then returns to [MainActivity].
 */
class MineActivity : AppCompatActivity() {
    private lateinit var mineBack: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EdgeToEdgeUtils.applyEdgeToEdge(window, true)

        setContentView(R.layout.lay_mine_home)
        onBackPressedCallBack()

        mineBack = findViewById(R.id.mine_back)
        mineBack.setOnClickListener {
            // Routing the click through the dispatcher sends it to the same callback as the system
            // back gesture, so the ad step runs either way.
            onBackPressedDispatcher.onBackPressed()
        }

        // After recreation the fragment manager restores MineFragment itself, and replacing it
        // here would discard the restored instance.
        if (savedInstanceState == null) {
            displayFragment(MineFragment())
        }
    }

    private fun displayFragment(f: Fragment) {
        // commitAllowingStateLoss does not throw if the activity state is already saved, but the
        // transaction can then be lost on restore.
        supportFragmentManager.beginTransaction().replace(R.id.fragment_holder_mine, f)
            .commitAllowingStateLoss()
    }

    internal fun startScreen() {
        // Returns to the MainActivity below, closing this screen, instead of stacking a new one.
        startActivity(Intent(this@MineActivity, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
    }

    /*返回监听*/
    private fun onBackPressedCallBack() {
        val onBackPressedCallback: OnBackPressedCallback =
            object : OnBackPressedCallback(true /* enabled by default */) {
                // The callback is enabled and never disabled, so the default back handling that
                // finishes the activity never runs, and the screen is left only through
                // startScreen.
                override fun handleOnBackPressed() {
                    // Handle the back button press
                    CacheMyInterstitialAd.showCacheAd(
                        this@MineActivity,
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

        onBackPressedDispatcher.addCallback(onBackPressedCallback)
    }
}
