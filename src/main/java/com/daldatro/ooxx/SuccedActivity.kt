/*
 * Shows the final success screen with a native ad, and after 3333 ms offers a dialog to run the
 * speed test again. Back presses, including taps on the on-screen back icon, go through one
 * callback that shows a cached interstitial for the allBack position and then returns to
 * MainActivity. The dialog is kept in a field so onDestroy can dismiss it.
 */
package com.daldatro.ooxx

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.daldatro.ooxx.baseadutils.myads.CacheMyInterstitialAd
import com.daldatro.ooxx.baseadutils.myads.MyNativeAd
import com.daldatro.ooxx.baseadutils.myadstool.MyConfigTools
import com.google.android.material.internal.EdgeToEdgeUtils

class SuccedActivity : AppCompatActivity() {
    private lateinit var succedBack: ImageView
    private val succedNativeAd = MyNativeAd(MyConfigTools.nativeSuccess)
    private var dialog: Dialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EdgeToEdgeUtils.applyEdgeToEdge(window, true)
        setContentView(R.layout.lay_succ_ed)
        succedBack = findViewById<ImageView>(R.id.suced_back)

        succedBack.setOnClickListener {
            // Routes the icon through the dispatcher so it reaches the same callback as the system
            // back gesture.
            onBackPressedDispatcher.onBackPressed()
        }
        onBackPressedCallBack()
        succedNativeAd.refreshAd(this, findViewById(R.id.succed_native))

        Handler(Looper.getMainLooper()).postDelayed({
            // The posted task is not tied to the lifecycle, so it checks that the activity is
            // still alive before building a dialog on it.
            if (!isFinishing && !isDestroyed) {
                showCustomDialog()
            }
        }, 3333)
    }

    private fun startScreen() {
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task and drops the
        // screens above it, instead of stacking a new copy.
        startActivity(Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    private fun onBackPressedCallBack() {
        val callBack = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Both callbacks lead to MainActivity, so leaving works whichever one the cached
                // ad runs.
                CacheMyInterstitialAd.showCacheAd(
                    this@SuccedActivity,
                    MyConfigTools.allBack,
                    { startScreen() },
                    { startScreen() }
                )
            }
        };
        onBackPressedDispatcher.addCallback(callBack)
    }

    private fun showCustomDialog() {

        if (isFinishing || isDestroyed) {
            return
        }
        val dialog = Dialog(this, R.style.TransparentDialogTheme)
        this.dialog = dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_custom_succed)


        val btnNo = dialog.findViewById<TextView>(R.id.btn_no)
        val btnYes = dialog.findViewById<TextView>(R.id.btn_yes)
        val close = dialog.findViewById<ImageView>(R.id.close)
        btnNo.setOnClickListener {
            dialog.dismiss()
            // Declining keeps the user on this screen, since the ad callbacks do nothing
            // afterwards.
            CacheMyInterstitialAd.showCacheAd(this, MyConfigTools.allBack, {

            }, {

            })
        }

        btnYes.setOnClickListener {
            dialog.dismiss()
            // Either ad outcome opens SpeedTestActivity, which starts the flow again.
            CacheMyInterstitialAd.showCacheAd(this, MyConfigTools.allBack, {

                startActivity(Intent(this, SpeedTestActivity::class.java))
            }, {

                startActivity(Intent(this, SpeedTestActivity::class.java))
            })
        }

        close.setOnClickListener {
            dialog.dismiss()
            CacheMyInterstitialAd.showCacheAd(this, MyConfigTools.allBack, {

            }, {

            })
        }
        // A tap outside the dialog is ignored, so the buttons and the close icon are the touch
        // ways out.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()

    }

    override fun onDestroy() {
        super.onDestroy()
        // A dialog still showing would leak this activity's window.
        dialog?.dismiss()
    }
}
