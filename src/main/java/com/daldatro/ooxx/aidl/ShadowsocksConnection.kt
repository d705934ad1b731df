package com.daldatro.ooxx.aidl

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import com.daldatro.ooxx.bg.BaseService
import com.daldatro.ooxx.bg.VpnService

/**
 * The app's side of the binding to the VPN service. Every report of the service reaches the
 * Callback on the main thread.
 */
class ShadowsocksConnection(private val listenForDeath: Boolean = false) : ServiceConnection,
    IBinder.DeathRecipient {
    interface Callback {
        fun stateChanged(state: BaseService.State, profileName: String?, msg: String?)
        fun trafficUpdated(profileId: Long, stats: TrafficStats) {}
        fun trafficPersisted(profileId: Long) {}

        fun onServiceConnected(service: IShadowsocksService)
        fun onServiceDisconnected() {}
        fun onBinderDied() {}
    }

    private val handler = Handler(Looper.getMainLooper())
    private var connectionActive = false
    private var callbackRegistered = false
    private var bandwidthTimeout = 0L
    private var binder: IBinder? = null
    private var service: IShadowsocksService? = null
    private var callback: Callback? = null

    // The callback is read when the post runs, so reports that arrive after disconnect are dropped.
    private val serviceCallback = object : IShadowsocksServiceCallback.Stub() {
        override fun stateChanged(state: Int, profileName: String?, msg: String?) {
            handler.post {
                callback?.stateChanged(BaseService.State.values()[state], profileName, msg)
            }
        }

        override fun trafficUpdated(profileId: Long, stats: TrafficStats) {
            handler.post { callback?.trafficUpdated(profileId, stats) }
        }

        override fun trafficPersisted(profileId: Long) {
            handler.post { callback?.trafficPersisted(profileId) }
        }
    }

    fun connect(context: Context, callback: Callback) {
        if (connectionActive) return
        connectionActive = true
        this.callback = callback
        val intent = Intent(context, VpnService::class.java).setAction(BaseService.ACTION_BIND)
        context.bindService(intent, this, Context.BIND_AUTO_CREATE)
    }

    fun disconnect(context: Context) {
        unregisterCallback()
        if (connectionActive) context.unbindService(this)
        connectionActive = false
        if (listenForDeath) try {
            binder?.unlinkToDeath(this, 0)
        } catch (_: NoSuchElementException) {
        }
        binder = null
        service = null
        callback = null
    }

    /**
     * Traffic reports every [timeout] ms while bound, none for 0. Kept for the next connect.
     */
    fun setBandwidthTimeout(timeout: Long) {
        try {
            if (timeout > 0) service?.startListeningForBandwidth(serviceCallback, timeout)
            else service?.stopListeningForBandwidth(serviceCallback)
        } catch (_: RemoteException) {
        }
        bandwidthTimeout = timeout
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder) {
        this.binder = binder
        val service = IShadowsocksService.Stub.asInterface(binder)
        this.service = service
        try {
            if (listenForDeath) binder.linkToDeath(this, 0)
            service.registerCallback(serviceCallback)
            callbackRegistered = true
            if (bandwidthTimeout > 0) service.startListeningForBandwidth(serviceCallback, bandwidthTimeout)
        } catch (_: RemoteException) {
        }
        callback?.onServiceConnected(service)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        unregisterCallback()
        callback?.onServiceDisconnected()
        service = null
        binder = null
    }

    /** Comes on a binder thread. */
    override fun binderDied() {
        service = null
        callbackRegistered = false
        handler.post { callback?.onBinderDied() }
    }

    private fun unregisterCallback() {
        val service = service
        if (service != null && callbackRegistered) try {
            service.unregisterCallback(serviceCallback)
        } catch (_: RemoteException) {
        }
        callbackRegistered = false
    }
}
