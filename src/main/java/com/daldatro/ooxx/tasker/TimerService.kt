package com.daldatro.ooxx.tasker

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import java.util.Locale

/**
 * Counts the time since it was created and reports it as "HH:MM:SS" each second. Bound only from
 * this process: MainActivity casts the binder to LocalBinder.
 */
class TimerService : Service() {
    interface TimerServiceCallback {
        fun onDurationChanged(duration: String)
    }

    inner class LocalBinder : Binder() {
        val service: TimerService get() = this@TimerService

        fun setCallback(cb: TimerServiceCallback) {
            // Only one callback is held. Setting another replaces it.
            callback = cb
        }
    }

    private val binder = LocalBinder()
    /**
     * The main looper, so the callback runs on the thread that may touch views.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var callback: TimerServiceCallback? = null
    private var startTime = 0L

    private val tick = object : Runnable {
        override fun run() {
            // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes.
            // For example, 3725 s shows as "01:02:05". Hours don't wrap, so 100 h gives
            // "100:00:00".
            val seconds = (SystemClock.elapsedRealtime() - startTime) / 1000
            callback?.onDurationChanged(
                String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
            )
            // Delays can pile up, but each tick recomputes from startTime, so the shown time never
            // drifts.
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate() {
        super.onCreate()
        startTime = SystemClock.elapsedRealtime()
        // The first report comes one second after creation, as "00:00:01".
        handler.postDelayed(tick, 1000)
    }

    override fun onBind(intent: Intent): IBinder = binder

    /** Also called by MainActivity before the system does, so a second call is harmless. */
    override fun onDestroy() {
        handler.removeCallbacks(tick)
        // Dropped so that a destroyed service never calls back into the activity.
        callback = null
        super.onDestroy()
    }
}
