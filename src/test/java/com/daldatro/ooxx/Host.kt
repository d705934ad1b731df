package com.daldatro.ooxx

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.daldatro.ooxx.bg.BaseService
import com.daldatro.ooxx.bg.VpnService
import com.daldatro.ooxx.tasker.TimerService
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/**
 * The host's part that a device does and Robolectric leaves to the test: the services that the app
 * binds are created and their binders registered, a started VPN service gets its start command, and
 * the main looper runs while the app's IO coroutines finish.
 */
class Host {
    val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A single VPN service serves the whole test. Its binder is registered for every bind to it.
     */
    val vpn: ServiceController<VpnService> = Robolectric.buildService(VpnService::class.java).create()
    private val timer = Robolectric.buildService(TimerService::class.java).create()

    init {
        val bind = Intent(app, VpnService::class.java).setAction(BaseService.ACTION_BIND)
        // A bind with ACTION_BIND must give a binder, or setup fails here.
        register(bind, vpn.get().onBind(bind)!!)
        val timerIntent = Intent(app, TimerService::class.java)
        register(timerIntent, timer.get().onBind(timerIntent))
    }

    /**
     * Robolectric's bindService then hands this binder to any intent that matches.
     */
    private fun register(intent: Intent, binder: android.os.IBinder) = shadowOf(app)
        .setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, binder)

    /** Runs the main looper and hands each started VPN service intent to the service. */
    fun idle() {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        while (true) {
            val started = shadowOf(app).nextStartedService ?: break
            // Robolectric lists bound intents among the started ones: only a plain start counts.
            if (started.component?.className == VpnService::class.java.name && started.action == null) {
                // Flags 0, start id 1.
                vpn.withIntent(started).startCommand(0, 1)
            }
            // A start command may post work or start more services, so the loop runs until none
            // are left.
            looper.idle()
        }
    }

    fun idleFor(ms: Long) {
        // This advances the looper's clock so postDelayed work runs, while no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        idle()
    }

    /** Idles with short real pauses, for work on Dispatchers.IO, until [done] or 10 s pass. */
    fun idleUntil(done: () -> Boolean) {
        // This is real time. On timeout it returns without failing, and the caller's assert
        // reports the failure.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (done() || System.currentTimeMillis() > end) return
            // Gives IO threads real time to finish.
            Thread.sleep(10)
        }
    }

    /** Builds and starts the activity that [from] started last, as the system would. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): ActivityController<T> {
        val intent = shadowOf(from).nextStartedActivity
        // Throws IllegalStateException naming the intent, including when nothing was started.
        check(intent?.component?.className == type.name) { "expected ${type.name}, got $intent" }
        // Built from the started intent, so its extras reach the activity.
        return Robolectric.buildActivity(type, intent).setup()
    }
}
