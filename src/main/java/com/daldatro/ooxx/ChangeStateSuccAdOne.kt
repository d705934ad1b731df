/*
 * Moves MainActivity's screen into the connected state: it opens SuccIngActivity, pauses lott1,
 * shows the timer and binds its service, re-enables the controls, then hides conText, labels
 * fabDaiTi and shows the success icon. It writes the activity's views directly, so it must be
 * invoked on the main thread.
 */
package com.daldatro.ooxx

import android.content.Intent
import android.view.View

class ChangeStateSuccAdOne(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.startActivity(Intent(activity, SuccIngActivity::class.java))
        activity.lott1.pauseAnimation()
        activity.conText.text = "Connected"
        activity.conTimes.visibility = View.VISIBLE
        activity.bindTimerService()
        // Re-enables the listed views. lottSuccIcon is not among them and is only made visible
        // below.
        activity.setViewsEnabled(
            true,
            activity.fab,
            activity.lott1,
            activity.conText,
            activity.mainToMe,
            activity.mainToSpeed,
            activity.fabDaiTi,
            activity.conTimes,
            activity.llToServer
        )
        activity.lott1.pauseAnimation()
        activity.conText.text = "Connected"
        // conText, whose text was just set, is hidden, so fabDaiTi carries the visible label.
        activity.conText.visibility = View.INVISIBLE
        activity.fabDaiTi.text = "Connected"
        activity.conTimes.visibility = View.VISIBLE
        activity.bindTimerService()
        activity.lottSuccIcon.visibility = View.VISIBLE
    }
}
