/*
 * Receives the store and the key after each KeyValueStore change.
 */
package com.daldatro.ooxx.preference

import androidx.preference.PreferenceDataStore

interface OnPreferenceDataStoreChangeListener {
    fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String)
}
