/*
 * Holds one keyed setting as a type code plus raw bytes, with put overloads that encode a value
 * and typed getters that decode it. Each put sets valueType, replaces value and returns the same
 * object for chaining. Each getter decodes only when valueType matches its own code and returns
 * null otherwise. Dao declares lookup, insert and removal by key.
 */
package com.daldatro.ooxx.database

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

class KeyValuePair() {
    var valueType: Int = 0
    var key: String = ""
    var value: ByteArray = byteArrayOf()

    constructor(key: String) : this() {
        this.key = key
    }

    companion object

    interface Dao {
        fun get(key: String): KeyValuePair?

        fun put(pair: KeyValuePair): Long

        fun delete(key: String): Int
    }

    fun getBoolean(): Boolean? {
        return if (valueType == 1) {
            // Any nonzero first byte reads as true, and an empty array throws
            // BufferUnderflowException.
            ByteBuffer.wrap(value).get().toInt() != 0
        } else {
            null
        }
    }

    fun getLong(): Long? {
        return when (valueType) {
            3 -> {
                // ByteBuffer reads big-endian, so bytes 00 00 01 00 decode to 256.
                ByteBuffer.wrap(value).int.toLong()
            }
            4 -> {
                ByteBuffer.wrap(value).long
            }
            else -> {
                null
            }
        }
    }

    fun getString(): String? {
        return if (valueType == 5) {
            String(value, Charsets.UTF_8)
        } else {
            null
        }
    }

    fun getStringSet(): Set<String>? {
        if (valueType != 6) {
            return null
        }

        // Each entry is stored as a 4-byte length followed by its UTF-8 bytes
        val buffer = ByteBuffer.wrap(value)
        val set = HashSet<String>()
        while (buffer.hasRemaining()) {
            // A length longer than the remaining bytes makes the following get throw. Duplicate
            // strings collapse into one entry in the HashSet.
            val stringByteArray = ByteArray(buffer.int)
            buffer.get(stringByteArray)
            set.add(String(stringByteArray, Charsets.UTF_8))
        }
        return set
    }

    fun put(value: Boolean): KeyValuePair {
        valueType = 1
        this.value = ByteBuffer.allocate(1).put((if (value) 1 else 0).toByte()).array()
        return this
    }

    fun put(value: Long): KeyValuePair {
        valueType = 4
        this.value = ByteBuffer.allocate(8).putLong(value).array()
        return this
    }

    fun put(value: String): KeyValuePair {
        valueType = 5
        this.value = value.toByteArray(Charsets.UTF_8)
        return this
    }

    fun put(value: Set<String>): KeyValuePair {
        valueType = 6
        val baos = ByteArrayOutputStream()
        val lengthBuffer = ByteBuffer.allocate(Integer.BYTES)
        for (str in value) {
            // Rewinding lets the one 4-byte buffer be reused for every length, because a second
            // putInt without it would overflow. For example, "ab" writes 00 00 00 02 61 62.
            lengthBuffer.rewind()
            val bytes = str.toByteArray(Charsets.UTF_8)
            baos.write(lengthBuffer.putInt(bytes.size).array())
            baos.write(bytes)
        }
        this.value = baos.toByteArray()
        return this
    }
}
