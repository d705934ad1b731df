/*
 * Runs the VPN service end to end under Robolectric against local sockets. Each test stores
 * servers through ProfileManager and binds a ShadowsocksConnection whose callback records every
 * state, traffic report and persisted id in the lists below. It then starts or stops the service
 * through Core and idles the Host until the service settles. The recordings and the stored traffic
 * totals are then compared with the expected values.
 */
package com.daldatro.ooxx

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.activity.ComponentActivity
import com.daldatro.ooxx.aidl.IShadowsocksService
import com.daldatro.ooxx.aidl.ShadowsocksConnection
import com.daldatro.ooxx.aidl.TrafficStats
import com.daldatro.ooxx.bg.BaseService.State
import com.daldatro.ooxx.bg.VpnService
import com.daldatro.ooxx.database.ProfileManager
import com.daldatro.ooxx.preference.DataStore
import com.daldatro.ooxx.tasker.TimerService
import com.daldatro.ooxx.utils.StartService
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTrafficStats
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    /**
     * It registers the VPN and timer binders, so binding reaches real service instances.
     */
    private val host = Host()
    /**
     * Each state is paired with its message; start clears the list, so it holds only the latest
     * start's transitions.
     */
    private val states = mutableListOf<Pair<State, String?>>()
    private val traffic = mutableListOf<Pair<Long, TrafficStats>>()
    private val persisted = mutableListOf<Long>()
    private val connection = ShadowsocksConnection(listenForDeath = true)
    private lateinit var service: IShadowsocksService
    private var profileName: String? = null
    private val callback = object : ShadowsocksConnection.Callback {
        override fun stateChanged(state: State, profileName: String?, msg: String?) {
            states += state to msg
            this@ConnectionTest.profileName = profileName
        }

        override fun trafficUpdated(profileId: Long, stats: TrafficStats) {
            traffic += profileId to stats
        }

        override fun trafficPersisted(profileId: Long) {
            persisted += profileId
        }

        override fun onServiceConnected(service: IShadowsocksService) {
            this@ConnectionTest.service = service
        }
    }

    /**
     * One localhost server on [port]; a bound ServerSocket on that port makes it reachable.
     */
    private fun servers(port: Int) = """[{"server":"127.0.0.1","server_port":$port}]"""

    /** Stores [servers] (the first becomes active), binds, starts the service and idles until it settles. */
    private fun start(servers: String): Pair<State, String?> {
        // replace = true drops the servers of the previous step, and the first new server becomes
        // active once the old active id is gone.
        ProfileManager.createProfilesFromJson(sequenceOf(servers.byteInputStream()), replace = true)
        connection.connect(host.app, callback)
        host.idle()
        // The list is cleared after the bind settles, so states reported on connect are not
        // returned.
        states.clear()
        Core.startService()
        // This polls with real pauses because the service works off the main thread; Connected and
        // Stopped are the two settled ends.
        host.idleUntil { states.lastOrNull()?.first.let { it == State.Connected || it == State.Stopped } }
        return states.last()
    }

    @Test
    fun connectsReportsTrafficUnderBothIdsAndStoresItAtStop() {
        val open = ServerSocket(0)
        // The counters start at 1000 and 5000 and rise to 2000 and 7000, giving deltas of 1000 and
        // 2000 bytes. Over the 500 ms timeout those are rates of 2000 and 4000 per second,
        // reported once under id 0 and once under the profile id.
        connection.setBandwidthTimeout(500)
        ShadowTrafficStats.setTotalTxBytes(1000)
        ShadowTrafficStats.setTotalRxBytes(5000)
        start(servers(open.localPort))
        val id = DataStore.profileId
        assertEquals(listOf(State.Connecting to null, State.Connected to null), states)
        ShadowTrafficStats.setTotalTxBytes(2000)
        ShadowTrafficStats.setTotalRxBytes(7000)
        host.idleFor(500)
        val stats = TrafficStats(txRate = 2000, rxRate = 4000, txTotal = 1000, rxTotal = 2000)
        assertEquals(listOf(0L to stats, id to stats), traffic)
        ProfileManager.addTraffic(id, 1, 1) // an earlier session's
        Core.stopService()
        host.idleFor(1000)
        // drop(2) skips the Connecting and Connected recorded by start.
        assertEquals(listOf(State.Stopping to null, State.Stopped to null), states.drop(2))
        assertEquals(listOf(id), persisted)
        assertEquals(2, traffic.size)
        // Each stored total is the earlier 1 plus this session's 1000 or 2000, written once at
        // stop.
        ProfileManager.getProfile(id)!!.run { assertEquals(listOf(1001L, 2001L), listOf(tx, rx)) }
        open.close()
    }

    @Test
    fun startedAgainWhileConnectedMovesToTheNowActiveServer() {
        val first = ServerSocket(0)
        val second = ServerSocket(0)
        start(servers(first.localPort))
        // The second start, made while connected, replaces the list so the second server is
        // active; the service must end Connected on it with only that start's two states.
        start(servers(second.localPort))
        assertEquals(listOf(State.Connecting to null, State.Connected to null), states)
        assertEquals(State.Connected.ordinal, service.state)
        assertEquals("127.0.0.1:${second.localPort}", profileName)
        first.close()
        second.close()
    }

    @Test
    fun unreachableOrMissingServerEndsStoppedWithAMessage() {
        // A port whose socket is already closed. Both this port and an empty list must end Stopped
        // with a message and never persist traffic.
        val closedPort = ServerSocket(0).apply { close() }.localPort
        for (servers in listOf(servers(closedPort), "[]")) start(servers).run {
            assertEquals(State.Stopped, first)
            assertNotNull(second)
        }
        assertEquals(emptyList<Long>(), persisted)
    }

    @Test
    fun startServiceGivesTrueWhenConsentIsRefusedAndStartsTheServiceWhenGranted() {
        // A non-null prepare result makes getSynchronousResult return null, so each launch opens
        // the consent activity and receives the code fed back below.
        ShadowVpnService.setPrepareResult(Intent())
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val results = mutableListOf<Boolean>()
        val launcher = activity.activityResultRegistry.register("vpn", StartService()) { results += it }
        for (code in listOf(Activity.RESULT_CANCELED, Activity.RESULT_OK)) {
            launcher.launch(null)
            shadowOf(activity).run { receiveResult(nextStartedActivityForResult.intent, code, null) }
            val started = shadowOf(host.app).nextStartedService?.component?.className
            // Only RESULT_OK starts VpnService; the cancelled round expects no service and a true
            // result.
            assertEquals(VpnService::class.java.name.takeIf { code == Activity.RESULT_OK }, started)
        }
        assertEquals(listOf(true, false), results)
    }

    @Test
    fun timerServiceReportsEachSecondUntilDestroyed() {
        val ticks = mutableListOf<String>()
        lateinit var timer: TimerService
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder) {
                timer = (binder as TimerService.LocalBinder).service
                binder.setCallback(object : TimerService.TimerServiceCallback {
                    override fun onDurationChanged(duration: String) {
                        ticks += duration
                    }
                })
            }

            override fun onServiceDisconnected(name: ComponentName?) {}
        }
        host.app.bindService(Intent(host.app, TimerService::class.java), connection, Context.BIND_AUTO_CREATE)
        host.idleFor(2000)
        // The timer was created in Host, so two simulated seconds give exactly two ticks.
        assertEquals(listOf("00:00:01", "00:00:02"), ticks)
        // A second onDestroy must be harmless, and no tick may arrive after it.
        repeat(2) { timer.onDestroy() }
        host.idleFor(2000)
        assertEquals(2, ticks.size)
    }
}
