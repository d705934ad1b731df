package com.daldatro.ooxx

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Device stand-in for the VPN interface: Robolectric has no tun device and its establish() gives
 * null, so this shadow (listed in robolectric.properties) hands back the descriptor of a temp file.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    /**
     * Each call makes its own temp file, deleted when the JVM exits.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.open(
        File.createTempFile("tun", null).apply { deleteOnExit() },
        ParcelFileDescriptor.MODE_READ_WRITE
    )
}
