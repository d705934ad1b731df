/*
 * Returns MainActivity to the disconnected state: it opens DisSuccIngActivity, stops Core's
 * service, cancels lott1 and resets the label to CONNECT. It then hides the success icon and
 * timer, unbinds the timer service and re-enables the controls. fabDaiTi is not in that list, so
 * its state is left unchanged.
 */
package com.daldatro.ooxx

import android.content.Intent
import android.view.View

class ToggleDisingTwo(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.startActivity(Intent(activity, DisSuccIngActivity::class.java))
        Core.stopService()
        activity.lott1.cancelAnimation()
        activity.conText.text = "CONNECT"
        activity.lottSuccIcon.visibility = View.GONE
        activity.conTimes.visibility = View.INVISIBLE
        activity.unbindTimerService()
        activity.setViewsEnabled(
            true,
            activity.fab,
            activity.mainToMe,
            activity.mainToSpeed,
            activity.lott1,
            activity.conText,
            activity.conTimes,
            activity.llToServer
        )
    }
}
