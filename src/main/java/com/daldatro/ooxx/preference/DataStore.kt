package com.daldatro.ooxx.preference

import com.daldatro.ooxx.database.KeyValuePairDao

/** The app's settings, kept in the KeyValuePair table. */
object DataStore {
    /**
     * A single store for the whole app. Listeners registered on it hear the writes made through
     * these properties.
     */
    val publicStore: KeyValueStore = KeyValueStore(KeyValuePairDao())

    /** The active server's id, 0 = none. */
    var profileId: Long
        get() = publicStore.getLong("profileId", 0)
        set(value) = publicStore.putLong("profileId", value)

    /** The URL the stats bar's connection test fetches. */
    var connectionTestURL: String
        get() = publicStore.getString("connectionTestURL", null)
            ?: "http://connectivitycheck.gstatic.com/generate_204"
        set(value) = publicStore.putString("connectionTestURL", value)
}
