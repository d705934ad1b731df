// Stand-in for Google Mobile Ads (not served here): video options of a native ad request.
package com.google.android.gms.ads

class VideoOptions private constructor() {

    class Builder {
        /** Blank ads have no video to mute. */
        fun setStartMuted(startMuted: Boolean) = this

        fun build() = VideoOptions()
    }
}
