/*
 * Opens the app's "AdmobSharedPreference" file on first use and wraps typed reads and writes,
 * logging each one through Timber. Writes use apply, so new values are readable at once while the
 * disk write happens in the background. clearExceptReferrerUrl wipes everything but
 * "referrer_url", so the install referrer is not queried again.
 */
package com.daldatro.ooxx.baseadutils.myadstool

import android.content.Context
import android.content.SharedPreferences
import com.daldatro.ooxx.MyApplication
import timber.log.Timber

object SharePs {

    private const val PREFS_NAME = "AdmobSharedPreference"

    /**
     * Volatile, together with the double check below, lets only one thread open the preferences,
     * and every thread sees the result.
     */
    @Volatile
    private var sharedPreferences: SharedPreferences? = null

    /**
     * The first access needs MyApplication's context to be available.
     */
    private val preferences: SharedPreferences
        get() {
            if (sharedPreferences == null) {
                synchronized(SharePs::class.java) {
                    if (sharedPreferences == null) {
                        sharedPreferences = MyApplication.applicationContext()
                            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    }
                }
            }
            // Not null at this point, because the synchronized block assigned it if it was still
            // unset.
            return sharedPreferences!!
        }

    fun putInt(key: String, value: Int) {
        preferences.edit().putInt(key, value).apply()
        Timber.tag("SharePs").d("putInt: key=%s, value=%d", key, value)
    }

    fun getInt(key: String, defValue: Int = 0): Int {
        val value = preferences.getInt(key, defValue)
        Timber.tag("SharePs").d("getInt: key=%s, value=%d", key, value)
        return value
    }

    fun putLong(key: String, value: Long) {
        preferences.edit().putLong(key, value).apply()
        Timber.tag("SharePs").d("putLong: key=%s, value=%d", key, value)
    }

    fun getLong(key: String, defValue: Long = 0): Long {
        val value = preferences.getLong(key, defValue)
        Timber.tag("SharePs").d("getLong: key=%s, value=%d", key, value)
        return value
    }

    fun putString(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
        Timber.tag("SharePs").d("putString: key=%s, value=%s", key, value)
    }

    fun getString(key: String, defValue: String): String {
        // A key that exists but holds null also falls back to defValue, so the result is never
        // null.
        val value = preferences.getString(key, defValue) ?: defValue
        Timber.tag("SharePs").d("getString: key=%s, value=%s", key, value)
        return value
    }

    /**
     * Every removal goes into one editor and is applied once, as a single batch.
     */
    fun clearExceptReferrerUrl() {
        val editor = preferences.edit()
        // The editor's removals do not touch the map being iterated until apply runs.
        for (key in preferences.all.keys) {
            if (key != "referrer_url") { // 跳过 referrer_url
                editor.remove(key)
            }
        }
        editor.apply()
        Timber.tag("SharePs").d("clear all preferences except 'referrer_url'")
    }
}
