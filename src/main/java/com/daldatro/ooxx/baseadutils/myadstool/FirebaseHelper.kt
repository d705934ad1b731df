/*
 * Loads Firebase Remote Config and applies its values through MyConfigTools. getConfigInit sets
 * the fetch interval and the XML defaults, fetches and activates, and registers a real-time update
 * listener. A failed fetch still runs configInit, so MyConfigTools is built from the defaults or
 * from the last activated values.
 */
package com.daldatro.ooxx.baseadutils.myadstool

import com.daldatro.ooxx.R
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ConfigUpdate
import com.google.firebase.remoteconfig.ConfigUpdateListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import timber.log.Timber

object FirebaseHelper {

    private const val TAG = "FirebaseHelper"

    /**
     * onConfigFetched fires after a successful fetch. onConfigFailed fires after a failed fetch or
     * a real-time listener error, so both can fire during one app run.
     */
    interface FirebaseHelperCallback {
        fun onConfigFetched()
        fun onConfigFailed()
    }

    /**
     * Fetch results and real-time updates both end in configInit, so ad, VPN and Facebook settings
     * are rebuilt on every activation.
     */
    fun getConfigInit(callback: FirebaseHelperCallback ) {
        val remoteConfig = Firebase.remoteConfig

        val configSettings = remoteConfigSettings {
            // 20 * 60 = 1200 seconds, so fetches closer together than that are served from cache.
            minimumFetchIntervalInSeconds = 20 * 60L //对资源拉取的时间间隔
        }

        remoteConfig.setConfigSettingsAsync(configSettings)//把对象注册进去，使之生效
        remoteConfig.setDefaultsAsync(R.xml.remote_config_agility)//配置默认值，即防止获取不到远程配置情况下的默认情况
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener { task ->
                configInit()
                // configInit runs before the callback, so callers see MyConfigTools already
                // rebuilt.
                if (task.isSuccessful) {
                    callback.onConfigFetched()
                    val updated = task.result
                    Timber.tag(TAG).d("Config params updated: %s", updated)
                } else {
                    callback.onConfigFailed()
                    Timber.tag(TAG).d("Fetch failed")
                }

            }
        remoteConfig.addOnConfigUpdateListener(object :
            ConfigUpdateListener {
            override fun onUpdate(configUpdate: ConfigUpdate) {
                // Activation must finish before configInit reads, or it would still see the old
                // values.
                remoteConfig.activate().addOnCompleteListener {
                    configInit()
                }
                Timber.tag(TAG).d("Updated keys: %s", configUpdate.updatedKeys)
            }

            override fun onError(error: FirebaseRemoteConfigException) {
                // This fires even if the first fetch succeeded, so onConfigFailed can follow
                // onConfigFetched.
                callback.onConfigFailed()
                Timber.tag(TAG).w(error, "Config update error with code: %s", error.code)
            }
        })

    }

    /**
     * Reads the activated value, or the XML default when the key was never fetched.
     */
    fun getConfigByKey(key: String): String{

        return FirebaseRemoteConfig.getInstance().getString(key)
    }

    /**
     * Rebuilds the ad config, then the VPN config, then the Facebook config, each from the current
     * activated strings.
     */
    internal fun configInit(){

        MyConfigTools.initializeAdConfig(
            getConfigByKey(MyConfigTools.adKey))

        MyConfigTools.initializeVpnConfig(
            getConfigByKey(MyConfigTools.vpnKey))

        MyConfigTools.initializeFacebookConfig()

    }




}
