// Stand-in for Google Mobile Ads (not served here): the media (image or video) of a native ad.
package com.google.android.gms.ads

/** Blank ads carry no media, so nothing here implements it. */
interface MediaContent {
    val videoController: VideoController

    fun hasVideoContent(): Boolean
}
