// Stand-in for Google Mobile Ads (not served here): the SDK entry point.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {

    /** The stand-in needs no setup, so this only marks where the SDK would start. */
    @JvmStatic
    fun initialize(context: Context) {
    }
}
