/*
 * Runs a five-second measurement of device network traffic, shows upload speed and sent/received
 * totals, and loads a native ad below. When the view is created, the ad is loaded into the
 * speed_native frame and the test starts. startSpeedTest takes TrafficStats snapshots, posts
 * updateNetworkSpeedRunnable every second and schedules stopSpeedTest after testDuration. Each
 * tick computes the rate for the last interval and then moves its baseline forward. The cumulative
 * totals are measured against the snapshot fixed at test start. stopSpeedTest removes the periodic
 * update and resets the image and animation, and onDestroy releases the ad and removes the pending
 * update.
 */
package com.daldatro.ooxx

import android.net.TrafficStats
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.daldatro.ooxx.baseadutils.myads.MyNativeAd
import com.daldatro.ooxx.baseadutils.myadstool.MyConfigTools
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable

class SpeedNetFragment : Fragment() {

    private lateinit var uploadSpeed: TextView
    private lateinit var uploadSpeedRate: TextView
    private lateinit var sentTotal: TextView
    private lateinit var receivedTotal: TextView
    private lateinit var readyText: TextView
    private lateinit var resultLayout: LinearLayout
    private lateinit var speedImage: ImageView
    private lateinit var speedAnimation: LottieAnimationView

    /**
     * Bound to the main looper, so the runnables run on the UI thread and may touch views.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val interval: Long = 1000
    private var isTesting = false
    private var startTime: Long = 0L

    /**
     * Moved forward on every tick, so each rate covers only one interval.
     */
    private var initialTxBytes: Long = 0
    private var initialRxBytes: Long = 0
    /**
     * Fixed for the whole test; the KB totals are measured from these.
     */
    private var testStartTxBytes: Long = 0
    private var testStartRxBytes: Long = 0

    /**
     * Milliseconds from start until stopSpeedTest runs.
     */
    private val testDuration: Long = 5000
    /**
     * The ad is tied to the nativeSpeed config value and is released in onDestroy.
     */
    private val speedNativeAd = MyNativeAd(MyConfigTools.nativeSpeed)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_test_net, container, false)

        uploadSpeed = view.findViewById(R.id.text_speed_up1)
        uploadSpeedRate = view.findViewById(R.id.text_speed_up2)
        sentTotal = view.findViewById(R.id.text_speed_unload3)
        receivedTotal = view.findViewById(R.id.text_speed_loaded4)
        readyText = view.findViewById(R.id.text_speed_text5)
        resultLayout = view.findViewById(R.id.text_speed_test6)
        speedImage = view.findViewById(R.id.text_speed_7)
        speedAnimation = view.findViewById(R.id.text_speed_8)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The ad is loaded only while the fragment is attached to an activity.
        activity?.let{ speedNativeAd.refreshAd(it,view.findViewById<FrameLayout>(R.id.speed_native)) }

        speedImage.setOnClickListener { }
        // The test starts as soon as the view is shown
        if (isTesting) {
            stopSpeedTest()
        } else {
            startSpeedTest()
        }
    }

    private fun startSpeedTest() {
        initialTxBytes = TrafficStats.getTotalTxBytes()
        initialRxBytes = TrafficStats.getTotalRxBytes()
        testStartTxBytes = initialTxBytes
        testStartRxBytes = initialRxBytes
        startTime = System.currentTimeMillis()
        // The first update comes after one interval, so its elapsed time is about 1.0 s.
        handler.postDelayed(updateNetworkSpeedRunnable, interval)
        resultLayout.visibility = View.VISIBLE
        readyText.visibility = View.INVISIBLE
        speedAnimation.playAnimation()
        speedAnimation.repeatCount = LottieDrawable.INFINITE
        speedImage.setImageResource(R.drawable.speed_load)

        isTesting = true
        // This stop is posted once per start and is not removed by stopSpeedTest.
        handler.postDelayed({
            stopSpeedTest()
        }, testDuration)
    }

    private fun stopSpeedTest() {
        // Only the pending periodic update is removed, which ends the ticking.
        handler.removeCallbacks(updateNetworkSpeedRunnable)
        resultLayout.visibility = View.VISIBLE
        readyText.visibility = View.INVISIBLE
        speedAnimation.cancelAnimation()
        speedImage.setImageResource(R.drawable.speed_start)
        isTesting = false
    }

    private val updateNetworkSpeedRunnable = object : Runnable {
        override fun run() {
            val currentTxBytes = TrafficStats.getTotalTxBytes()
            val currentRxBytes = TrafficStats.getTotalRxBytes()
            val currentTime = System.currentTimeMillis()

            // Byte deltas since the previous tick, or since the start on the first tick.
            val txBytes = (currentTxBytes - initialTxBytes)
            val rxBytes = (currentRxBytes - initialRxBytes)
            val timeInSeconds = (currentTime - startTime) / 1000.0

            // When no milliseconds have passed, nothing is shown and the runnable is not posted
            // again, so the updates end.
            if (timeInSeconds > 0) {
                // Example: 3072 measured bytes over 1.0 s gives 3072 B/s, which is shown as "3.00".
                val txSpeed = txBytes / timeInSeconds
                // The traffic since the test started.
                val txBytesInKB = (currentTxBytes - testStartTxBytes) / 1024.0
                // Example: 2048 bytes received since the start is shown as "2.00 KB".
                val rxBytesInKB = (currentRxBytes - testStartRxBytes) / 1024.0

                // Both views show the same KB/s value, one bare and one with its unit;
                // String.format uses the default locale, so the decimal separator may be a comma.
                uploadSpeed.text = String.format("%.2f", txSpeed / 1024)
                uploadSpeedRate.text= String.format("%.2f KB/s", txSpeed / 1024 )
                sentTotal.text = String.format("%.2f KB", txBytesInKB)
                receivedTotal.text = String.format("%.2f KB", rxBytesInKB)

                // Re-baselining example: Tx going from 10000 to 13072 bytes in 1.0 s shows 3.00,
                // and the next tick starts from 13072.
                initialTxBytes = currentTxBytes
                initialRxBytes = currentRxBytes
                startTime = currentTime

                // Posted again only inside the guard, so the runnable continues only while elapsed
                // time is positive.
                handler.postDelayed(this, interval)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The ad is released, and the periodic update is removed so it does not fire after the
        // fragment is destroyed.
        speedNativeAd.onDestroy()
        handler.removeCallbacks(updateNetworkSpeedRunnable)
    }
}
