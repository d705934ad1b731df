/*
 * Shows the activity's buttons, then puts a new VpnHomeFragment into fragment_holder, committing
 * even if the activity's state is already saved.
 */
package com.daldatro.ooxx

class OnCreateCallbackOne(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.setButtonVisibility(true)
        activity.supportFragmentManager
            .beginTransaction()
            .replace(R.id.fragment_holder, VpnHomeFragment())
            .commitAllowingStateLoss()
    }
}
