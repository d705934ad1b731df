package com.daldatro.ooxx

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * The home entry of fragment_holder: only the app's toolbar. The home page itself is part of
 * layout_main, shown over it.
 */
class VpnHomeFragment : ToolbarFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.layout_home, container, false)
}
