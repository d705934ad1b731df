package com.daldatro.ooxx.preference

import androidx.preference.PreferenceDataStore
import com.daldatro.ooxx.database.KeyValuePair

/**
 * A PreferenceDataStore that keeps each value as a KeyValuePair of its type (an Int is stored as
 * a Long) and tells the registered listeners the key after each change. Floats aren't kept.
 */
class KeyValueStore(private val dao: KeyValuePair.Dao) : PreferenceDataStore() {
    /**
     * A set: registering twice still notifies only once, and the notification order is
     * unspecified.
     */
    private val listeners = HashSet<OnPreferenceDataStoreChangeListener>()

    override fun getBoolean(key: String, defValue: Boolean) = dao.get(key)?.getBoolean() ?: defValue
    /**
     * toInt keeps only the low 32 bits. For example, 1L shl 40 stored through putLong reads back
     * here as 0.
     */
    override fun getInt(key: String, defValue: Int) = dao.get(key)?.getLong()?.toInt() ?: defValue
    override fun getLong(key: String, defValue: Long) = dao.get(key)?.getLong() ?: defValue
    override fun getString(key: String, defValue: String?) = dao.get(key)?.getString() ?: defValue
    /**
     * toMutableSet always builds a new set, so the caller's edits are not stored until
     * putStringSet.
     */
    override fun getStringSet(key: String, defValues: MutableSet<String>?) =
        dao.get(key)?.getStringSet()?.toMutableSet() ?: defValues

    override fun putBoolean(key: String, value: Boolean) = put(KeyValuePair(key).put(value))
    override fun putInt(key: String, value: Int) = put(KeyValuePair(key).put(value.toLong()))
    override fun putLong(key: String, value: Long) = put(KeyValuePair(key).put(value))

    /** A null value deletes the key. */
    override fun putString(key: String, value: String?) =
        if (value == null) remove(key) else put(KeyValuePair(key).put(value))

    /** A null set deletes the key. */
    override fun putStringSet(key: String, values: MutableSet<String>?) =
        if (values == null) remove(key) else put(KeyValuePair(key).put(values))

    fun registerChangeListener(listener: OnPreferenceDataStoreChangeListener) {
        listeners.add(listener)
    }

    fun unregisterChangeListener(listener: OnPreferenceDataStoreChangeListener) {
        listeners.remove(listener)
    }

    /**
     * Writes before notifying, so a listener that reads the key sees the new value.
     */
    private fun put(pair: KeyValuePair) {
        dao.put(pair)
        fireChanged(pair.key)
    }

    /**
     * Listeners are told even when the key was not stored.
     */
    private fun remove(key: String) {
        dao.delete(key)
        fireChanged(key)
    }

    private fun fireChanged(key: String) {
        // A listener must not register or unregister from inside this call. Changing the HashSet
        // while iterating it throws ConcurrentModificationException.
        for (listener in listeners) listener.onPreferenceDataStoreChanged(this, key)
    }
}
