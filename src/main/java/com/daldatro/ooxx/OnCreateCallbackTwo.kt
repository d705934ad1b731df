/*
 * Puts a new VpnHomeFragment into fragment_holder, then shows the activity's buttons;
 * commitAllowingStateLoss lets this run after state is saved.
 */
package com.daldatro.ooxx

class OnCreateCallbackTwo(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.supportFragmentManager
            .beginTransaction()
            .replace(R.id.fragment_holder, VpnHomeFragment())
            .commitAllowingStateLoss()
        activity.setButtonVisibility(true)
    }
}
