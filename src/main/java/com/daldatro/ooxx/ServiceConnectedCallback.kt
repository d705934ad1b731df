/*
 * Shows each TimerService duration update in conTimes; post moves the write onto the view's UI
 * thread.
 */
package com.daldatro.ooxx

import com.daldatro.ooxx.tasker.TimerService

class ServiceConnectedCallback(private val activity: MainActivity) : TimerService.TimerServiceCallback {
    override fun onDurationChanged(duration: String) {
        activity.conTimes.post { activity.conTimes.text = duration }
    }
}
