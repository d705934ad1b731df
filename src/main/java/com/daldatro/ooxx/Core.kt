package com.daldatro.ooxx

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.work.Configuration
import com.daldatro.ooxx.bg.BaseService
import com.daldatro.ooxx.bg.VpnService
import com.daldatro.ooxx.database.ProfileManager
import com.daldatro.ooxx.preference.DataStore
import kotlin.reflect.KClass

/**
 * App-wide entry points to the VPN service, set up by MyApplication in every process.
 */
object Core {
    lateinit var app: Application
    /** The activity a tap on the service notification opens. */
    lateinit var configureClass: KClass<out Any>

    val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    /** The active server's id, if that server is stored. */
    val activeProfileIds: List<Long>
        get() = listOfNotNull(ProfileManager.getProfile(DataStore.profileId)?.id)

    fun init(app: Application, configureClass: KClass<out Any>) {
        this.app = app
        this.configureClass = configureClass
        updateNotificationChannels()
    }

    /**
     * Creates the channels, or renames them after a locale change.
     */
    fun updateNotificationChannels() {
        if (Build.VERSION.SDK_INT >= 26) {
            val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel(
                    BaseService.CHANNEL_VPN,
                    app.getText(R.string.service_vpn),
                    NotificationManager.IMPORTANCE_LOW
                )
            )
        }
    }

    fun startService() =
        ContextCompat.startForegroundService(app, Intent(app, VpnService::class.java))

    fun stopService() = app.sendBroadcast(Intent(BaseService.ACTION_CLOSE).setPackage(app.packageName))
}
