/*
 * Checks the launch path from the load screen to MainActivity and the rules that decide whether an
 * ad may load, using the real SharePs counters and MyConfigTools config under Robolectric. Each
 * test starts from counters that reset has cleared and builds its ad config with adConfig. Ad
 * loads answer through the main looper, so the interstitial and nativeAdViews helpers idle it
 * before reading their results. The limit and window tests write the counter keys directly and
 * then ask isCanLoad, while the launch tests step a Host until the expected activity or server
 * list appears.
 */
package com.daldatro.ooxx

import android.app.Activity
import android.os.Looper
import android.text.format.DateUtils.DAY_IN_MILLIS
import android.widget.FrameLayout
import com.daldatro.ooxx.baseadutils.myads.CacheMyInterstitialAd
import com.daldatro.ooxx.baseadutils.myads.MyInterstitialAd
import com.daldatro.ooxx.baseadutils.myads.MyNativeAd
import com.daldatro.ooxx.baseadutils.myadstool.MyConfigTools
import com.daldatro.ooxx.baseadutils.myadstool.SharePs
import com.daldatro.ooxx.database.ProfileManager
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class LaunchAndAdsTest {
    /**
     * An id the ad loader accepts; "bad" and "ca-app-pub-x/1" fail to load, as the fall-through
     * test asserts, so lists mixing them show which ids were tried.
     */
    private val good = "ca-app-pub-1/2"
    /**
     * Built on first use, once per test because JUnit makes a new instance for each; setup() takes
     * it through create, start and resume so ads can be shown over it.
     */
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    @Before
    fun reset() {
        // The clear keeps referrer_url, so it is blanked next; otherwise a campaign set by one
        // test would still gate the ads of the following one.
        SharePs.clearExceptReferrerUrl()
        SharePs.putString("referrer_url", "")
    }

    /**
     * Runs the tasks already due on the main looper, which is where ad load and show callbacks are
     * delivered.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Gives each stored profile as "host:port" for list comparisons; the !! fails the test if the
     * profile list is null.
     */
    private fun servers() = ProfileManager.getAllProfiles()!!.map { "${it.host}:${it.remotePort}" }

    /** Position limits 5 shows / 7 clicks, overall 20 / 30; referrer campaign "fb4a". */
    private fun adConfig(control: Int, vararg positions: Pair<String, List<String>>) {
        // Worked example: "p" to listOf(good) gives
        // {"position":"p","ad_ids":["ca-app-pub-1/2"],"showlimit":5,"clicklimit":7}, because the
        // list's toString of the quoted ids is already a JSON array; joinToString separates
        // positions with ", ".
        val info = positions.joinToString {
            """{"position":"${it.first}","ad_ids":${it.second.map { id -> "\"$id\"" }},"showlimit":5,"clicklimit":7}"""
        }
        // The same entries fill both the interstitial and the native lists, so any position works
        // for either ad kind; control becomes the referrer control value.
        MyConfigTools.initializeAdConfig(
            """{"agilityt_showlimit":20,"agilityt_clicklimit":30,"agilityt_interstitial_info":[$info],
            "agilityt_native_info":[$info],"agilityt_refer":{"agilityt_refer_control":$control,"utm_campaign":["fb4a"]}}"""
        )
    }

    /** "shown" after the ad's dismissal, "failed" per failure. */
    private fun interstitial(position: String): String {
        // The callbacks append words, so "failed failed" would not equal "failed": an exact match
        // proves a single callback.
        var result = ""
        // true loads and shows at once; the cache test passes false, which leaves the loaded ad
        // for showCacheAd instead.
        MyInterstitialAd(activity, position, { result += "failed " }, { result += "shown " })
            .loadAndShowByPosition(true)
        idle()
        return result.trim()
    }

    /**
     * Returns 1 when a native ad view was added to the fresh container and 0 when nothing was.
     */
    private fun nativeAdViews(position: String) =
        FrameLayout(activity).also { MyNativeAd(position).refreshAd(activity, it); idle() }.childCount

    /** Launches as a device would, up to MainActivity; the finished load screen is destroyed. */
    private fun launchToMain(host: Host): ActivityController<MainActivity> {
        val load = Robolectric.buildActivity(AgilityLoadScreen::class.java).setup()
        // peekNextStartedActivity does not consume the intent, so follow can still read it
        // afterwards.
        host.idleUntil { shadowOf(load.get()).peekNextStartedActivity() != null }
        assertTrue(load.get().isFinishing)
        // The finished load screen is taken through pause, stop and destroy so it does not stay
        // alive beside MainActivity.
        return host.follow(load.get(), MainActivity::class.java).also { load.pause().stop().destroy() }
    }

    @Test
    fun launchReachesMainWithTheDefaultAdsAndServer() {
        val host = Host()
        // Replacing with an empty list removes every profile, so the server that MainActivity
        // seeds can be seen on its own.
        ProfileManager.createProfilesFromJson(sequenceOf("[]".byteInputStream()), replace = true)
        val main = launchToMain(host).get()
        // The launch showed the loading-position ad exactly once.
        assertEquals(1, SharePs.getInt("ad_show_one_${MyConfigTools.loadingAd}"))
        // Nothing answers at the default servers' ports: none is imported, MainActivity seeds the first.
        host.idleUntil { servers().isNotEmpty() }
        assertEquals(listOf("127.0.0.1:8388"), servers())
        // One child in home_native means the home native ad was placed.
        assertEquals(1, main.findViewById<FrameLayout>(R.id.home_native).childCount)
    }

    @Test
    fun importStoresOnlyTheAnsweringServers() {
        ServerSocket(0).use { open ->
            val closed = ServerSocket(0).apply { close() }.localPort
            // A profile on the closed port already exists; the wait below ends as soon as the list
            // is anything else.
            ProfileManager.createProfile(Server().from("""{"server":"127.0.0.1","server_port":$closed}"""))
            MyConfigTools.initializeVpnConfig(
                """[{"server":"127.0.0.1","server_port":$closed},{"server":"127.0.0.1","server_port":${open.localPort}}]"""
            )
            Host().idleUntil { servers() != listOf("127.0.0.1:$closed") }
            // Only the listening server remains: the unreachable one is neither imported nor kept.
            assertEquals(listOf("127.0.0.1:${open.localPort}"), servers())
        }
    }

    @Test
    fun returnFromBackgroundOpensTheLoadScreenOverTheResumedActivity() {
        val host = Host()
        val main = launchToMain(host)
        // The launch itself leaves no pending start, so the next read shows only what the return
        // from background starts.
        assertNull(shadowOf(main.get()).nextStartedActivity)
        // Pause, stop and restart is the sequence the activity sees when the app comes back from
        // the background.
        main.pause().stop().restart()
        val intent = shadowOf(main.get()).nextStartedActivity
        assertEquals(AgilityLoadScreen::class.java.name, intent.component?.className)
        val load = Robolectric.buildActivity(AgilityLoadScreen::class.java, intent).create()
        // The load screen then counts as opened over another activity rather than as a fresh task.
        shadowOf(load.get()).setIsTaskRoot(false)
        load.start().resume().visible()
        host.idle()
        assertTrue(load.get().isFinishing)
        // The load screen finishes without starting anything, so the user comes back to the same
        // MainActivity.
        assertNull(shadowOf(main.get()).nextStartedActivity)
    }

    @Test
    fun isCanLoadStopsAtEachLimit() {
        adConfig(0, "p" to listOf(good))
        MyConfigTools.saveStartTime()
        // For each key, one below the limit passes and the limit itself blocks; for example
        // ad_show_one_p at 4 passes and at 5 fails. Resetting to 0 afterwards keeps each key
        // tested alone.
        for ((key, limit) in listOf("ad_show_one_p" to 5, "ad_click_one_p" to 7, "ad_show_all" to 20, "ad_click_all" to 30)) {
            SharePs.putInt(key, limit - 1)
            assertTrue(key, MyConfigTools.isCanLoad("p"))
            SharePs.putInt(key, limit)
            assertFalse(key, MyConfigTools.isCanLoad("p"))
            SharePs.putInt(key, 0)
        }
    }

    @Test
    fun saveStartTimeRestartsOnlyAnExpiredWindowAndKeepsTheReferrer() {
        adConfig(0, "p" to listOf(good))
        SharePs.putString("referrer_url", "utm_campaign=fb4a")
        SharePs.putInt("ad_show_all", 3)
        // One minute short of a day: the window is still open, so saveStartTime keeps the count of
        // 3 and 3 is below the limit of 20.
        SharePs.putLong("start_time", System.currentTimeMillis() - DAY_IN_MILLIS + 60_000)
        MyConfigTools.saveStartTime()
        assertEquals(3, SharePs.getInt("ad_show_all"))
        assertTrue(MyConfigTools.isCanLoad("p"))
        // One minute past a day: isCanLoad refuses before the window is restarted.
        SharePs.putLong("start_time", System.currentTimeMillis() - DAY_IN_MILLIS - 60_000)
        assertFalse(MyConfigTools.isCanLoad("p"))
        MyConfigTools.saveStartTime()
        // Restarting the window clears the counters but leaves referrer_url untouched.
        assertEquals(0, SharePs.getInt("ad_show_all"))
        assertEquals("utm_campaign=fb4a", SharePs.getString("referrer_url", ""))
        assertTrue(MyConfigTools.isCanLoad("p"))
    }

    @Test
    fun referrerGatePassesOnlyTheSuccessPositionsOnTheirNosetIds() {
        // succed and nativeHome hold only failing ids, so any ad shown for them must come from the
        // noset ids.
        val positions = arrayOf(
            MyConfigTools.succed to listOf("bad"), MyConfigTools.noset to listOf(good),
            MyConfigTools.allBack to listOf(good), MyConfigTools.nativeHome to listOf("bad"),
            MyConfigTools.nativeServer to listOf(good),
        )
        // Control 1 with this referrer, which lacks the fb4a campaign, blocks allBack and
        // nativeServer.
        adConfig(1, *positions)
        SharePs.putString("referrer_url", "utm_source=google")
        assertEquals("failed", interstitial(MyConfigTools.allBack))
        assertEquals("shown", interstitial(MyConfigTools.succed))
        // The show is counted under the noset position whose id was used, not under succed.
        assertEquals(1, SharePs.getInt("ad_show_one_${MyConfigTools.noset}"))
        assertEquals(1, SharePs.getInt("ad_show_all")) // the shown ad alone is counted
        assertEquals(0, SharePs.getInt("ad_click_all"))
        assertEquals(1, nativeAdViews(MyConfigTools.nativeHome))
        assertEquals(0, nativeAdViews(MyConfigTools.nativeServer))
        // A campaign of "fb4a_install" opens the gate for fb4a, so every position loads on its own
        // ids again.
        SharePs.putString("referrer_url", "utm_source=x&utm_campaign=fb4a_install")
        assertEquals("shown", interstitial(MyConfigTools.allBack))
        assertEquals(1, nativeAdViews(MyConfigTools.nativeServer))
        // With control 2 an empty referrer does not block allBack.
        adConfig(2, *positions)
        SharePs.putString("referrer_url", "")
        assertEquals("shown", interstitial(MyConfigTools.allBack))
        // gated, the success position falls through its noset ids too
        adConfig(1, MyConfigTools.succed to listOf(good), MyConfigTools.noset to listOf("bad", good))
        assertEquals("shown", interstitial(MyConfigTools.succed))
    }

    @Test
    fun interstitialFallsThroughMalformedIdsAndFailsOnceWhenNoneLoads() {
        // p falls through "bad" to good; q has no id that loads, and the test expects exactly one
        // failure callback.
        adConfig(0, "p" to listOf("bad", good), "q" to listOf("bad", "ca-app-pub-x/1"))
        assertEquals("shown", interstitial("p"))
        assertEquals(1, SharePs.getInt("ad_show_one_p"))
        assertEquals("failed", interstitial("q"))
    }

    @Test
    fun cachedAdIsShownOnceAndAnEmptyCacheLoadsAndShows() {
        adConfig(0, "cached" to listOf(good))
        // false only loads, leaving an ad in the cache for the position.
        MyInterstitialAd(activity, "cached", {}, {}).loadAndShowByPosition(false)
        idle()
        var result = ""
        val show = {
            CacheMyInterstitialAd.showCacheAd(activity, "cached", { result += "failed " }, { result += "shown " })
            idle()
        }
        SharePs.putInt("ad_show_one_cached", 5) // at the limit: only the cached ad can show
        show()
        show()
        SharePs.putInt("ad_show_one_cached", 0)
        show()
        // The first show uses the cached ad despite the limit, the second finds the cache empty
        // and the limit reached, and the third, after the count is reset, loads and shows.
        assertEquals("shown failed shown", result.trim())
    }
}
