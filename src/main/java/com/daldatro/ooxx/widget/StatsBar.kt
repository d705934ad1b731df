package com.daldatro.ooxx.widget

import android.content.Context
import android.text.format.Formatter
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.daldatro.ooxx.R
import com.daldatro.ooxx.bg.BaseService
import com.daldatro.ooxx.preference.DataStore
import com.google.android.material.bottomappbar.BottomAppBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * The bottom bar of the main screen: a status line, plus the traffic while connected. Its text
 * views are its children in layout_main.
 */
class StatsBar(context: Context, attrs: AttributeSet?) : BottomAppBar(context, attrs) {
    /**
     * Lazy because the children from layout_main are added after the constructor runs. A missing
     * id gives null and fails at first use.
     */
    private val statusText by lazy { findViewById<TextView>(R.id.stats_status) }
    private val txText by lazy { findViewById<TextView>(R.id.stats_tx) }
    private val rxText by lazy { findViewById<TextView>(R.id.stats_rx) }

    /**
     * The running connection test. A state change cancels it, so a late result does not replace
     * the new status.
     */
    private var tester: Job? = null

    fun changeState(state: BaseService.State, animate: Boolean) {
        tester?.cancel()
        // Traffic is shown only while Connected.
        val traffic = if (state == BaseService.State.Connected) View.VISIBLE else View.GONE
        txText.visibility = traffic
        rxText.visibility = traffic
        statusText.setText(
            when (state) {
                BaseService.State.Connected -> R.string.stats_test_hint
                BaseService.State.Connecting -> R.string.stats_connecting
                BaseService.State.Stopping -> R.string.stats_stopping
                else -> R.string.stats_not_connected
            }
        )
    }

    /**
     * Rates in bytes per second, totals in bytes.
     */
    fun updateTraffic(txRate: Long, rxRate: Long, txTotal: Long, rxTotal: Long) {
        txText.text = context.getString(
            R.string.stats_tx,
            Formatter.formatFileSize(context, txRate),
            Formatter.formatFileSize(context, txTotal)
        )
        rxText.text = context.getString(
            R.string.stats_rx,
            Formatter.formatFileSize(context, rxRate),
            Formatter.formatFileSize(context, rxTotal)
        )
    }

    /**
     * Times one request to [DataStore.connectionTestURL] off the main thread, then shows the time
     * or the error in the status line.
     */
    fun testConnection() {
        // Only one test runs at a time, so two results never race for the status line.
        tester?.cancel()
        statusText.setText(R.string.stats_testing)
        // Read before launching, so changing the URL mid-test does not affect this run.
        val url = DataStore.connectionTestURL
        // Nothing else owns this scope. Only cancelling tester stops the job.
        tester = CoroutineScope(Dispatchers.Main).launch {
            // The blocking request runs off the main thread, where network access throws
            // NetworkOnMainThreadException.
            val result = withContext(Dispatchers.IO) {
                try {
                    context.getString(R.string.stats_test_success, timeRequest(url))
                } catch (e: Exception) {
                    // Some exceptions carry no message. The class name, such as
                    // SocketTimeoutException, is shown instead.
                    context.getString(R.string.stats_test_failed, e.message ?: e.javaClass.simpleName)
                }
            }
            // If the job was cancelled during the request, withContext throws on return, so this
            // line is skipped.
            statusText.text = result
        }
    }

    /**
     * The milliseconds one GET to [url] takes, up to its response code. An answer other than 2xx
     * is a failure.
     */
    private fun timeRequest(url: String): Long {
        // System.nanoTime, not SystemClock: this measures the real wait on the network.
        val start = System.nanoTime()
        // openConnection doesn't connect. responseCode connects, sends the request and waits for
        // the status line.
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            // Each timeout is 10 s, so a failing test can take about 20 s in all.
            conn.connectTimeout = TIMEOUT
            conn.readTimeout = TIMEOUT
            // Keeps a cached answer from giving a falsely fast time.
            conn.useCaches = false
            val code = conn.responseCode
            // The default URL answers 204, which passes. A 3xx that isn't followed fails.
            if (code !in 200..299) throw IOException("HTTP $code")
        } finally {
            // Runs on failure too, so the connection is never left open.
            conn.disconnect()
        }
        // Covers lookup, connect and the wait for the status line, but not the body. For example,
        // 150000000 ns becomes 150 ms.
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)
    }

    companion object {
        private const val TIMEOUT = 10_000
    }
}
