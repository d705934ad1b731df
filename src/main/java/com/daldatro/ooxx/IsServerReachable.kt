/*
 * Tests whether a TCP connection to server:port opens within timeout milliseconds; any exception
 * is logged and gives false.
 */
package com.daldatro.ooxx

import java.net.InetSocketAddress
import java.net.Socket
import timber.log.Timber

suspend fun isServerReachable(server: String, port: Int, timeout: Int = 5000): Boolean = try {
    val socket = Socket()
    val socketAddr = InetSocketAddress(server, port)
    // The connect call blocks the calling thread until it succeeds or times out.
    socket.connect(socketAddr, timeout)
    socket.close()
    true
} catch (e: Exception) {
    Timber.e(e, "Error connecting to server $server:$port")
    false
}
