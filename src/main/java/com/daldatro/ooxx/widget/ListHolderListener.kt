package com.daldatro.ooxx.widget

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

/**
 * Pads the view by the system bars, for content drawn edge to edge. The insets are passed on
 * untouched, so views beside it (the fab) can apply them too.
 */
object ListHolderListener : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        // This replaces the layout's own padding. Each pass sets the values anew, so repeated
        // passes don't add up.
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        return insets
    }
}
