/*
 * Sets up app-wide services when the process starts, and opens AgilityLoadScreen when the app
 * comes back to the foreground. onCreate initializes Core with MainActivity's class. On API 28 and
 * later it gives each non-main process its own WebView data directory, then initializes the
 * install referrer helper and MobileAds. A lifecycle callback counts started activities: the first
 * time the count reaches one after a cold start it only clears isFirstLaunch, and each later
 * return from zero, unless caused by a configuration change, launches AgilityLoadScreen.
 * WorkManager takes its configuration from Core through Configuration.Provider.
 */
package com.daldatro.ooxx

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatDelegate
import androidx.work.Configuration
import com.daldatro.ooxx.baseadutils.myadstool.InstallReferrerHelper
import com.google.android.gms.ads.MobileAds

class MyApplication : Application(), Configuration.Provider {
    companion object {
        /**
         * Assigned in the init block, so applicationContext() works once the Application is
         * constructed; called earlier, the !! throws.
         */
        private var instance: MyApplication? = null
        fun applicationContext() = instance!!.applicationContext
    }

    private val coreDelegate = Core

    /**
     * Activities started but not yet stopped; zero means nothing of the app is visible.
     */
    private var activityReferences = 0
    /**
     * Recorded at each stop, so a rotation's stop/start pair is not treated as a return to the
     * foreground.
     */
    private var isActivityChangingConfigurations = false
    private var isFirstLaunch = false

    init {
        instance = this
        isFirstLaunch = true
    }

    override fun onCreate() {
        super.onCreate()
        Core.init(this, MainActivity::class)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Since Android P, processes of one app may not share a WebView data directory, so
            // each secondary process gets its own suffix.
            val processName = getUniqueProcessName()
            val myProcessName = packageName
            // The main process is named after the package and keeps the default directory.
            if (processName != null && processName != myProcessName) {
                WebView.setDataDirectorySuffix(processName)
            }
        }
        InstallReferrerHelper.initialize(applicationContext())
        MobileAds.initialize(applicationContext())
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                // Trace: cold launch takes the count 0 to 1 and clears isFirstLaunch; Home takes
                // it to 0 with the flag false; returning takes it to 1 and starts the load screen.
                activityReferences++
                if (activityReferences == 1 && !isActivityChangingConfigurations) {
                    if (isFirstLaunch) {
                        isFirstLaunch = false
                    } else {
                        val intent = Intent(activity, AgilityLoadScreen::class.java)
                        activity.startActivity(intent)
                    }
                }
            }

            override fun onActivityStopped(activity: Activity) {
                isActivityChangingConfigurations = activity.isChangingConfigurations
                activityReferences--
                if (activityReferences == 0 && !isActivityChangingConfigurations) {
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        // Each configuration change asks Core to refresh notification channels.
        Core.updateNotificationChannels()
    }
    private fun getUniqueProcessName(): String? {
        val pid = android.os.Process.myPid()
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Matches this process's pid; if no entry matches, the caller gets null and sets no
        // suffix.
        for (processInfo in manager.runningAppProcesses) {
            if (processInfo.pid == pid) {
                return processInfo.processName
            }
        }
        return null
    }
    /**
     * WorkManager reads this from the Application when it initializes on demand.
     */
    override fun getWorkManagerConfiguration(): Configuration {
        return coreDelegate.workManagerConfiguration
    }
}
