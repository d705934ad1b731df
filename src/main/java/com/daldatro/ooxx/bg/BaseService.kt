package com.daldatro.ooxx.bg

/**
 * What the app and the VPN service share: the service states and the names they meet on.
 */
object BaseService {
    /**
     * The ordinal crosses the binder (IShadowsocksService.getState, stateChanged), so the order
     * must stay as it is.
     */
    enum class State(val canStop: Boolean = false) {
        Idle,
        Connecting(true),
        Connected(true),
        Stopping,
        Stopped,
    }

    /** Bind action that VpnService answers with its IShadowsocksService binder. */
    const val ACTION_BIND = "com.daldatro.ooxx.SERVICE"
    /** Broadcast that stops the running VPN service (Core.stopService). */
    const val ACTION_CLOSE = "com.daldatro.ooxx.CLOSE"
    /** Notification channel of the foreground VPN service. */
    const val CHANNEL_VPN = "service-vpn"
}
