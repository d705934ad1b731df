// Replacement for Firebase Remote Config (not served here): defaults read from an XML resource;
// there is no backend, so a fetch fails and the defaults stand.
package com.google.firebase.remoteconfig

import android.content.res.XmlResourceParser
import com.daldatro.ooxx.MyApplication
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** One per process; holds the defaults last set. */
class FirebaseRemoteConfig private constructor() {

    private var defaults: Map<String, String> = emptyMap()

    /** Nothing is fetched here, so the interval has nothing to throttle. */
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> =
        Tasks.forResult<Void>(null)

    /** Reads `<defaultsMap><entry><key/><value/></entry>…` from the app's XML resource. */
    fun setDefaultsAsync(resourceId: Int): Task<Void> {
        val read = HashMap<String, String>()
        // Parsed at once on the calling thread, so the returned task is already complete; Firebase
        // parses in the background.
        MyApplication.applicationContext().resources.getXml(resourceId).use { parser ->
            var tag: String? = null
            var key: String? = null
            var value: String? = null
            while (parser.next() != XmlResourceParser.END_DOCUMENT) {
                when (parser.eventType) {
                    XmlResourceParser.START_TAG -> tag = parser.name
                    XmlResourceParser.TEXT -> when (tag) {
                        "key" -> key = parser.text
                        "value" -> value = parser.text
                    }
                    XmlResourceParser.END_TAG -> {
                        if (parser.name == "entry") {
                            if (key != null && value != null) read[key] = value
                            key = null
                            value = null
                        }
                        tag = null
                    }
                }
            }
        }
        defaults = read
        return Tasks.forResult<Void>(null)
    }

    /** Fails: there is no backend to fetch from. Listeners still run later on the main thread. */
    fun fetchAndActivate(): Task<Boolean> = Tasks.forException(
        FirebaseRemoteConfigException("No Remote Config backend here", FirebaseRemoteConfigException.Code.UNKNOWN)
    )

    /** Nothing was ever fetched, so nothing new is activated. */
    fun activate(): Task<Boolean> = Tasks.forResult(false)

    /** The default for [key], or "" when there is none. */
    fun getString(key: String): String = defaults[key] ?: ""

    /** No backend sends updates, so the listener is never called. */
    fun addOnConfigUpdateListener(listener: ConfigUpdateListener) {
    }

    companion object {
        private val shared = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = shared
    }
}
