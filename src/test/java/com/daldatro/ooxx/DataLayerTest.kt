/*
 * Tests the data layer under Robolectric. Settings are written through DataStore's KeyValueStore
 * and read back through a fresh one. Servers are imported through ProfileManager, MyConfigTools
 * and MainActivity, and Server parsing is checked. The import tests use one listening local socket
 * and one closed port, so each filter sees a server that answers and one that does not, and then
 * compare the stored ports and the active ids.
 */
package com.daldatro.ooxx

import androidx.preference.PreferenceDataStore
import com.daldatro.ooxx.baseadutils.myadstool.FirebaseHelper
import com.daldatro.ooxx.baseadutils.myadstool.MyConfigTools
import com.daldatro.ooxx.database.KeyValuePairDao
import com.daldatro.ooxx.database.ProfileManager
import com.daldatro.ooxx.preference.DataStore
import com.daldatro.ooxx.preference.KeyValueStore
import com.daldatro.ooxx.preference.OnPreferenceDataStoreChangeListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val host = Host()
    private val open = ServerSocket(0)
    /**
     * The socket is bound and then closed at once, so nothing listens on this port.
     */
    private val closedPort = ServerSocket(0).apply { close() }.localPort

    @After
    fun closeServer() = open.close()

    /**
     * The tag defaults to free, which is the tag the MainActivity test filters on.
     */
    private fun server(port: Int, tag: String = "free") =
        """{"server":"127.0.0.1","server_port":$port,"tag":"$tag"}"""

    private fun store(json: String) =
        ProfileManager.createProfilesFromJson(sequenceOf(json.byteInputStream()), replace = true)

    private fun storedPorts() = ProfileManager.getAllProfiles()!!.map { it.remotePort }

    /** The stored list is the one server on [port], and it is the active one. */
    private fun assertOnlyActive(port: Int) {
        assertEquals(listOf(port), storedPorts())
        assertEquals(ProfileManager.getAllProfiles()!!.map { it.id }, Core.activeProfileIds)
    }

    @Test
    fun settingsOfEachTypeReadBackAfterReopeningAndTellOnlyRegisteredListeners() {
        val told = mutableListOf<String>()
        val listener = object : OnPreferenceDataStoreChangeListener {
            override fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String) {
                told += key
            }
        }
        // It is registered and removed at once; it fails the test if it is ever told of a change.
        val unregistered = object : OnPreferenceDataStoreChangeListener {
            override fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String) = fail(key)
        }
        DataStore.publicStore.run {
            registerChangeListener(listener)
            registerChangeListener(unregistered)
            unregisterChangeListener(unregistered)
            putBoolean("boolean", true)
            putInt("int", -7)
            putLong("long", 1L shl 40)
            putString("string", "ü")
            putStringSet("set", mutableSetOf("a", "bc"))
            putString("removed", "x")
            // A null string deletes the key but still tells listeners, so "removed" appears twice.
            putString("removed", null)
            unregisterChangeListener(listener)
        }
        assertEquals(listOf("boolean", "int", "long", "string", "set", "removed", "removed"), told)
        // A new store over a new dao sees only what reached the database; the Int comes back
        // through its stored Long.
        KeyValueStore(KeyValuePairDao()).run {
            assertTrue(getBoolean("boolean", false))
            assertEquals(-7, getInt("int", 0))
            assertEquals(1L shl 40, getLong("long", 0))
            assertEquals("ü", getString("string", null))
            assertEquals(setOf("a", "bc"), getStringSet("set", null))
            assertEquals("default", getString("removed", "default"))
        }
    }

    @Test
    fun importStoresOnlyAnsweringServersKeepingTheActiveOneAndAMalformedListStoresNothing() {
        val other = ServerSocket(0)
        store("[${server(1)},${server(other.localPort)}]")
        // In id order, last is the server on other's port; it is made the active one.
        val chosen = ProfileManager.getAllProfiles()!!.last().id
        DataStore.profileId = chosen
        MyConfigTools.initializeVpnConfig("[${server(open.localPort)},${server(closedPort)},${server(other.localPort)}]")
        // The import runs off the main thread, so this waits until the old port-1 server is gone.
        host.idleUntil { 1 !in storedPorts() }
        for (malformed in listOf(false, true)) {
            if (malformed) runCatching { store("[${server(2)}, 5]") }
            // The server on other's port keeps its old row and id, so it stays first and stays
            // active; open's server is new, and closedPort is left out. The same must still hold
            // after the malformed list, whose 5 is not a server, stores nothing.
            assertEquals(listOf(other.localPort, open.localPort), storedPorts())
            assertEquals(listOf(chosen), Core.activeProfileIds)
        }
        other.close()
    }

    @Test
    fun mainActivitySeedsAnEmptyStoreThenKeepsOnlyTaggedAnsweringServers() {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_agility)
        MyConfigTools.initializeAdConfig(FirebaseHelper.getConfigByKey(MyConfigTools.adKey))
        store("[]")
        // An empty list leaves nothing stored and no active server.
        assertEquals(emptyList<Long>(), Core.activeProfileIds)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        host.idle()
        assertOnlyActive(8388) // the first server of the defaults' agilityt_wayui
        val servers = "[${server(closedPort)},${server(open.localPort, "vip")},${server(open.localPort)}]"
        // Of the three servers, only the free-tagged one on the open port both answers and carries
        // the required tag.
        runBlocking { main.get().useFilterJsonFromString(servers, requiredTag = "free") }
        assertOnlyActive(open.localPort)
        main.destroy()
    }

    @Test
    fun serverFromTakesAnObjectOrTheFirstOfAnArray() {
        val one = """{"server":"h","server_port":1,"password":"p","method":"m","remarks":"r","city":"c"}"""
        // A bare object and an array whose first item is that object must parse the same, with
        // remarks becoming the name.
        for (json in listOf(one, "[$one,${server(2)}]")) Server().from(json).run {
            assertEquals(listOf("h", 1, "p", "m", "r", "c"), listOf(host, remotePort, password, method, name, city))
        }
    }
}
