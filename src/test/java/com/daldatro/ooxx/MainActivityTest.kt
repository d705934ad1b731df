/*
 * Drives MainActivity as the app does: the real service and ads from the remote config defaults,
 * with profiles on loopback ports that either listen or refuse. setUp clears the counters, loads
 * the ad config from the defaults, grants VPN consent and makes a fresh Host. Each test stores its
 * servers and launches through start, which records the controller so tearDown can destroy it.
 * Timing rules, such as the delay before the success screen, auto-connect and the back-press
 * window, are checked by stepping the clock with host.idleFor on both sides of the expected
 * moment.
 */
package com.daldatro.ooxx

import android.app.Activity
import android.content.Intent
import android.text.format.Formatter
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.daldatro.ooxx.aidl.ShadowsocksConnection
import com.daldatro.ooxx.baseadutils.myadstool.FirebaseHelper
import com.daldatro.ooxx.baseadutils.myadstool.MyConfigTools
import com.daldatro.ooxx.baseadutils.myadstool.SharePs
import com.daldatro.ooxx.bg.BaseService
import com.daldatro.ooxx.bg.BaseService.State
import com.daldatro.ooxx.database.ProfileManager
import com.daldatro.ooxx.preference.DataStore
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowTrafficStats
import org.robolectric.shadows.ShadowVpnService

/** MainActivity as the app joins it: the real service, ads from the config defaults, the host's part. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var host: Host
    /**
     * Bound for the whole test, so the operating system completes connections into its backlog
     * even though accept is never called; this server counts as reachable.
     */
    private val reachable = ServerSocket(0)
    /**
     * Bound and then released, so connections to this port are refused and a profile on it cannot
     * be reached.
     */
    private val closedPort = ServerSocket(0).run { close(); localPort }
    /**
     * Kept so tearDown can destroy every launched activity; a test that destroys one itself
     * removes it from the list first.
     */
    private val controllers = mutableListOf<ActivityController<MainActivity>>()

    @Before
    fun setUp() {
        SharePs.clearExceptReferrerUrl()
        // getConfigByKey below reads these defaults, since no fetched values exist in the test.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_agility)
        MyConfigTools.initializeAdConfig(FirebaseHelper.getConfigByKey(MyConfigTools.adKey))
        ShadowVpnService.setPrepareResult(null) // consent given; Robolectric's default asks for it
        host = Host()
    }

    /** Destroyed, so no activity of this test stays listening to the static DataStore. */
    @After
    fun tearDown() {
        controllers.forEach { it.destroy() }
        reachable.close()
    }

    /** Stores servers named by their ports (the first one active), then starts MainActivity. */
    private fun start(vararg ports: Int): MainActivity {
        val json = ports.joinToString(",", "[", "]") {
            """{"server":"127.0.0.1","server_port":$it,"password":"p","remarks":"S$it"}"""
        }
        // replace = true drops the profiles of any earlier start in the same test.
        ProfileManager.createProfilesFromJson(sequenceOf(json.byteInputStream()), replace = true)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().also { controllers += it }
        host.idle()
        return controller.get()
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * nextStartedActivity consumes the intent, so each call reports a start only once and null
     * when none is pending.
     */
    private fun MainActivity.started() = shadowOf(this).nextStartedActivity?.component?.className
    /**
     * The event carries META_CTRL_ON, and the result tells whether the activity handled the
     * shortcut.
     */
    private fun MainActivity.ctrl(key: Int) =
        onKeyShortcut(key, KeyEvent(0, 0, KeyEvent.ACTION_DOWN, key, 0, KeyEvent.META_CTRL_ON))

    @Test
    fun fabConnectsThenSecondTapDisconnects() {
        val a = start(reachable.localPort)
        a.fab.performClick()
        host.idle()
        assertEquals("Connecting...", a.fabDaiTi.text)
        // The server picker stays disabled while a connection is in progress.
        assertFalse(a.llToServer.isEnabled)
        host.idleUntil { a.state == State.Connected }
        assertEquals(State.Connected, a.state)
        assertEquals(View.GONE, a.findViewById<View>(R.id.fabProgress).visibility)
        host.idleFor(1000) // the host's frames move the clock a little: no tighter bound holds
        // The success screen is not started within 1000 ms of Connected but is started by 1333 ms.
        assertEquals(null, a.started())
        host.idleFor(333)
        assertEquals(SuccIngActivity::class.java.name, a.started())
        assertEquals("Connected", a.fabDaiTi.text)
        assertEquals(a.getString(R.string.service_stop), a.fab.contentDescription)

        a.fab.performClick()
        assertEquals("stopping", a.fabDaiTi.text)
        // After stopping, the disconnected screen follows within 1333 ms.
        host.idleFor(1333)
        assertEquals(DisSuccIngActivity::class.java.name, a.started())
        assertEquals(State.Stopped, a.state)
        assertEquals("CONNECT", a.conText.text)
        assertEquals(a.getString(R.string.service_connect), a.fab.contentDescription)
    }

    @Test
    fun refusedConsentAndUnreachableServerShowTheirErrors() {
        val a = start(closedPort)
        // A non-null prepare intent means consent has to be asked, so the tap starts the consent
        // activity for a result.
        ShadowVpnService.setPrepareResult(Intent())
        a.fab.performClick()
        val consent = shadowOf(a).nextStartedActivityForResult.intent
        // Cancelling consent shows the permission snackbar and leaves the service Idle.
        shadowOf(a).receiveResult(consent, Activity.RESULT_CANCELED, null)
        host.idle()
        assertEquals(a.getString(R.string.vpn_permission_denied), a.text(R.id.snackbar_text))
        assertEquals(State.Idle, a.state)

        ShadowVpnService.setPrepareResult(null)
        a.fab.performClick()
        host.idleUntil { a.state == State.Stopped }
        // The unreachable message names the server by its remarks, wrapped in the general VPN
        // error text.
        val error = a.getString(R.string.vpn_server_unreachable, "S$closedPort")
        assertEquals(a.getString(R.string.vpn_error, error), a.text(R.id.snackbar_text))
        assertEquals("CONNECT", a.conText.text)
    }

    @Test
    fun autoConnectFiresAfter3333MsUnlessTheUserTapsFirst() {
        val tapped = start(reachable.localPort)
        // Tapping the stats bar counts as user activity and cancels the pending auto-connect.
        tapped.findViewById<View>(R.id.stats).performClick()
        host.idleFor(3333)
        assertEquals(State.Idle, tapped.state)
        assertEquals(tapped.getString(R.string.stats_not_connected), tapped.text(R.id.stats_status))

        start(reachable.localPort)
        // Destroyed before its 3333 ms delay, this second screen must not connect either.
        controllers.removeAt(controllers.lastIndex).destroy()
        host.idleFor(3333) // a destroyed screen does not connect
        assertEquals(State.Idle, tapped.state)

        val untouched = start(reachable.localPort)
        // Still Idle at 3000 ms; connecting starts only once the 3333 ms mark is passed.
        host.idleFor(3000)
        assertEquals(State.Idle, untouched.state)
        host.idleFor(333)
        host.idleUntil { untouched.state == State.Connected }
        assertEquals(State.Connected, untouched.state)
    }

    @Test
    fun pickingAServerSetsLabelAndActiveServerAndReconnects() {
        // The first, refused server is active, so a connection after picking proves the switch to
        // the second.
        val a = start(closedPort, reachable.localPort)
        a.llToServer.performClick()
        host.idle()
        // The home page is hidden while the server list is shown.
        assertEquals(View.GONE, a.findViewById<View>(R.id.home_page).visibility)
        val list = a.findViewById<RecyclerView>(R.id.list)
        list.getChildAt(1).performClick()
        host.idleUntil { a.state == State.Connected }
        assertEquals("S${reachable.localPort}", a.text(R.id.choose_city))
        assertEquals(ProfileManager.getAllProfiles()!![1].id, DataStore.profileId)
        assertEquals(State.Connected, a.state)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.home_page).visibility)
        assertTrue(a.supportFragmentManager.findFragmentById(R.id.fragment_holder) is VpnHomeFragment)
    }

    @Test
    fun ctrlGTogglesAndTheStatsBarShowsTrafficAndTheConnectionTest() {
        val a = start(reachable.localPort)
        // Ctrl+X is not a shortcut, so it is reported as not handled.
        assertFalse(a.ctrl(KeyEvent.KEYCODE_X))
        assertTrue(a.ctrl(KeyEvent.KEYCODE_G))
        host.idleUntil { a.state == State.Connected }
        ShadowTrafficStats.setTotalTxBytes(1000)
        ShadowTrafficStats.setTotalRxBytes(3000)
        // Worked example: 1000 bytes sent over 500 ms gives 2000 per second alongside a total of
        // 1000, and 3000 received gives 6000 and 3000.
        host.idleFor(500)
        val size = { n: Long -> Formatter.formatFileSize(a, n) }
        assertEquals(a.getString(R.string.stats_tx, size(2000), size(1000)), a.text(R.id.stats_tx))
        assertEquals(a.getString(R.string.stats_rx, size(6000), size(3000)), a.text(R.id.stats_rx))

        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Answers each request with 204 and no body, since a length of -1 means none.
        http.createContext("/") { it.sendResponseHeaders(204, -1); it.close() }
        http.start()
        try {
            DataStore.connectionTestURL = "http://127.0.0.1:${http.address.port}/"
            a.findViewById<View>(R.id.stats).performClick()
            host.idleUntil { !a.text(R.id.stats_status).startsWith("Testing") }
            // The stats bar reports the round trip as "Success: N ms".
            assertTrue(a.text(R.id.stats_status), a.text(R.id.stats_status).matches(Regex("Success: \\d+ ms")))
        } finally {
            http.stop(0)
        }
        // A refused port makes the next connection test fail.
        DataStore.connectionTestURL = "http://127.0.0.1:$closedPort/"
        assertTrue(a.ctrl(KeyEvent.KEYCODE_T))
        host.idleUntil { !a.text(R.id.stats_status).startsWith("Testing") }
        assertTrue(a.text(R.id.stats_status), a.text(R.id.stats_status).startsWith("Failed: "))

        // Ctrl+G while connected stops the service.
        assertTrue(a.ctrl(KeyEvent.KEYCODE_G))
        assertEquals("stopping", a.fabDaiTi.text)
        host.idleFor(1333)
        assertEquals(State.Stopped, a.state)
    }

    @Test
    fun backPopsToHomeThenHintsAndExitsOnlyOnASecondPressWithin2s() {
        val a = start(reachable.localPort)
        val back = { a.onBackPressedDispatcher.onBackPressed(); host.idle() }
        a.llToServer.performClick()
        host.idle()
        // The first back pops the server list and returns to the home fragment without a hint.
        back()
        assertEquals(0, a.supportFragmentManager.backStackEntryCount)
        assertTrue(a.supportFragmentManager.findFragmentById(R.id.fragment_holder) is VpnHomeFragment)
        assertEquals(0, ShadowToast.shownToastCount())
        // At home the first back shows only the hint.
        back()
        assertEquals("Press the back again to exit.", ShadowToast.getTextOfLatestToast())
        // Once 2000 ms have passed the window is over, so the next back hints again instead of
        // exiting.
        host.idleFor(2000)
        back()
        assertEquals(2, ShadowToast.shownToastCount())
        assertFalse(a.isFinishing)
        back()
        assertTrue(a.isFinishing)
    }

    /** Robolectric lists each bind among the started services; connect() binds only after a disconnect. */
    @Test
    fun serviceModeChangeBindsTheServiceAnew() {
        start(reachable.localPort)
        val shadowApp = shadowOf(host.app)
        // Writing an unrelated key binds nothing.
        DataStore.publicStore.putString("other", "x")
        assertEquals(null, shadowApp.nextStartedService)
        // Changing serviceMode makes the activity bind the service again, as one ACTION_BIND start
        // and one bound ShadowsocksConnection.
        DataStore.publicStore.putString("serviceMode", "vpn")
        assertEquals(BaseService.ACTION_BIND, shadowApp.nextStartedService?.action)
        assertEquals(1, shadowApp.boundServiceConnections.count { it is ShadowsocksConnection })
    }
}
