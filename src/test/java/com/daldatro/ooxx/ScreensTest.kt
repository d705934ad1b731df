/*
 * Tests the screens shown after connecting and disconnecting, the Mine screen and the speed test,
 * each launched on its own. Before each test the ad config is loaded from the remote config
 * defaults and the counters are cleared. A Host steps the clock to each screen's hand-over moment,
 * and follow builds the next activity from the started intent. Every test ends with backOpensMain,
 * which checks that the back button brings back the existing MainActivity.
 */
package com.daldatro.ooxx

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.daldatro.ooxx.baseadutils.myadstool.FirebaseHelper
import com.daldatro.ooxx.baseadutils.myadstool.MyConfigTools
import com.daldatro.ooxx.baseadutils.myadstool.SharePs
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowTrafficStats

/** The screens after connect and disconnect, Mine and the speed test, each from its own start. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val host = Host()

    @Before
    fun adConfigFromDefaults() {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_agility)
        MyConfigTools.initializeAdConfig(FirebaseHelper.getConfigByKey(MyConfigTools.adKey))
        SharePs.clearExceptReferrerUrl()
    }

    private fun <T : Activity> start(type: Class<T>): T = Robolectric.buildActivity(type).setup().get()

    /**
     * nextStartedActivity consumes the intent, so a second read sees only later starts.
     */
    private fun started(activity: Activity): Intent = shadowOf(activity).nextStartedActivity

    /** Back, a back ad cached or not, returns to the main screen below, not a new one on top. */
    private fun backOpensMain(activity: Activity, back: Int) {
        activity.findViewById<View>(back).performClick()
        host.idle()
        val main = started(activity)
        assertEquals(MainActivity::class.java.name, main.component?.className)
        val toTheOneBelow = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // Masking checks that both flags are set while allowing any others.
        assertEquals(toTheOneBelow, main.flags and toTheOneBelow)
    }

    @Test
    fun connectedScreensLeadToTheDialogWhoseYesOpensTheSpeedTest() {
        val ing = start(SuccIngActivity::class.java)
        // SuccIngActivity hands over to SuccedActivity after 3333 ms.
        host.idleFor(3333)
        val created = SystemClock.uptimeMillis() // showing it advances the clock by a frame
        val succed = host.follow(ing, SuccedActivity::class.java).get()
        // Worked example: created at t, the dialog must not show at t + 3332 but must show at t +
        // 3333, whatever time follow took.
        host.idleFor(created + 3332 - SystemClock.uptimeMillis())
        assertNull(ShadowDialog.getLatestDialog())
        host.idleFor(1)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // readable: wider than half the screen, the question on at most two lines, both buttons drawn
        assertTrue(dialog.window!!.decorView.width > succed.window.decorView.width / 2)
        // The question is the second child of the layout that holds the close button.
        val question = (dialog.findViewById<View>(R.id.close).parent as ViewGroup).getChildAt(1) as TextView
        assertTrue(question.lineCount in 1..2)
        for (id in listOf(R.id.btn_no, R.id.btn_yes)) assertTrue(dialog.findViewById<View>(id).height > 0)
        dialog.findViewById<View>(R.id.btn_yes).performClick()
        host.idle()
        assertFalse(dialog.isShowing)
        assertEquals(SpeedTestActivity::class.java.name, started(succed).component?.className)
        backOpensMain(succed, R.id.suced_back)
    }

    @Test
    fun disconnectedScreensLeadHome() {
        val ing = start(DisSuccIngActivity::class.java)
        // The disconnected progress screen also hands over after 3333 ms.
        host.idleFor(3333)
        backOpensMain(host.follow(ing, DisSuccedActivity::class.java).get(), R.id.dissed_back)
    }

    @Test
    fun mineRatesOpensPrivacySharesTheStoreLinkAndGoesHome() {
        val mine = start(MineActivity::class.java)
        fun rate(stars: Float) {
            mine.findViewById<View>(R.id.mine_star).performClick()
            val dialog = ShadowDialog.getLatestDialog()
            val bar = dialog.findViewById<RatingBar>(R.id.ratingBar)
            bar.rating = stars - 1 // not from the user: ignored
            // One step right from the user raises the rating to the given number of stars, which
            // is what the dialog reacts to.
            bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
            host.idle()
            assertFalse(dialog.isShowing)
        }
        rate(3f)
        // Three stars thank the user with a toast.
        assertEquals("Thank you for your feedback; we will strive to do better.", ShadowToast.getTextOfLatestToast())
        rate(4f)
        // Play's review client is asked; without a genuine Play Store it fails, which the app absorbs.
        assertTrue(ShadowLog.getLogsForTag("PlayCore").any { "requestInAppReview" in it.msg })
        // Four stars ask for a review instead, so the toast count stays at one.
        assertEquals(1, ShadowToast.shownToastCount())

        mine.findViewById<View>(R.id.mine_share).performClick()
        val chooser = started(mine)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, "https://play.google.com/store/apps/details?id=com.daldatro.ooxx" in text)

        mine.findViewById<View>(R.id.mine_pri).performClick()
        assertEquals("https://docs.example/privacy", started(mine).dataString)
        // Starting an intent no activity resolves now fails, so the second privacy tap shows the
        // address in a toast.
        shadowOf(host.app).checkActivities(true) // no browser
        mine.findViewById<View>(R.id.mine_pri).performClick()
        assertEquals("https://docs.example/privacy", ShadowToast.getTextOfLatestToast())

        backOpensMain(mine, R.id.mine_back)
    }

    @Test
    @Config(instrumentedPackages = ["com.daldatro.ooxx"]) // its wall clock then follows the looper's
    fun speedTestShowsTheRateFromTheCountersThenTheStartImage() {
        // These totals taken at start are the baseline the screen subtracts.
        ShadowTrafficStats.setTotalTxBytes(1 shl 20)
        ShadowTrafficStats.setTotalRxBytes(1 shl 21)
        val speed = start(SpeedTestActivity::class.java)
        host.idleFor(3333)
        val result = host.follow(speed, TestSpeedReActivity::class.java).get()
        fun text(id: Int) = result.findViewById<TextView>(id).text.toString()
        val image = result.findViewById<ImageView>(R.id.text_speed_7)
        assertEquals(R.drawable.speed_load, shadowOf(image.drawable).createdFromResId)
        ShadowTrafficStats.setTotalTxBytes(11 shl 20) // 10 MiB sent in the first second
        ShadowTrafficStats.setTotalRxBytes(3 shl 20)
        host.idleFor(1000)
        // Worked example: 11 MiB minus the 1 MiB baseline is 10 MiB in one second, 10240 KB/s.
        assertEquals("10240.00", text(R.id.text_speed_up1))
        assertEquals("10240.00 KB/s", text(R.id.text_speed_up2))
        // the traffic of the test alone, not the device's since boot
        assertEquals("10240.00 KB", text(R.id.text_speed_unload3))
        // Received: 3 MiB minus the 2 MiB baseline is 1 MiB, 1024 KB.
        assertEquals("1024.00 KB", text(R.id.text_speed_loaded4))
        host.idleFor(4000)
        // After the further 4000 ms the image turns back to the start picture.
        assertEquals(R.drawable.speed_start, shadowOf(image.drawable).createdFromResId)
        backOpensMain(result, R.id.test_back)
    }
}
