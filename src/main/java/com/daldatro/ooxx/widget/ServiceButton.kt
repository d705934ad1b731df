package com.daldatro.ooxx.widget

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.daldatro.ooxx.R
import com.daldatro.ooxx.bg.BaseService
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.progressindicator.CircularProgressIndicator

/**
 * The connect / stop button of the main screen, with a progress ring beside it that runs while the
 * service is between states.
 */
class ServiceButton(context: Context, attrs: AttributeSet?) : FloatingActionButton(context, attrs) {
    private var progress: CircularProgressIndicator? = null

    /**
     * Until this is set, changeState leaves the ring alone.
     */
    fun initProgress(progress: CircularProgressIndicator) {
        this.progress = progress
    }

    fun changeState(state: BaseService.State, previous: BaseService.State, animate: Boolean) {
        // The ring is shown only while the service moves between states.
        progress?.visibility = when (state) {
            BaseService.State.Connecting, BaseService.State.Stopping -> View.VISIBLE
            else -> View.GONE
        }
        // Connected offers stop; every other state offers connect.
        if (state == BaseService.State.Connected) {
            setImageResource(R.drawable.ic_service_stop)
            // The tint's disabled entry must come first: the first matching state wins, and the
            // empty set matches every state.
            backgroundTintList = tint(R.color.service_stop)
            contentDescription = context.getString(R.string.service_stop)
        } else {
            setImageResource(R.drawable.ic_service_connect)
            backgroundTintList = tint(R.color.service_connect)
            contentDescription = context.getString(R.string.service_connect)
        }
        // Taps are taken only in a settled state; grey until then.
        isEnabled = when (state) {
            // Connecting and Stopping are off, so a tap can't start a second change midway.
            BaseService.State.Idle, BaseService.State.Stopped, BaseService.State.Connected -> true
            else -> false
        }
        // Skips the state-change animation, for example when restoring a screen.
        if (!animate) jumpDrawablesToCurrentState()
    }

    /**
     * The given colour while enabled, grey while disabled.
     */
    private fun tint(@ColorRes color: Int) = ColorStateList(
        arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
        intArrayOf(
            ContextCompat.getColor(context, R.color.service_busy),
            ContextCompat.getColor(context, color)
        )
    )
}
