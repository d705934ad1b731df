// Stand-in for Google Mobile Ads (not served here): the controller of a native ad's video.
package com.google.android.gms.ads

class VideoController {

    var videoLifecycleCallbacks: VideoLifecycleCallbacks? = null

    abstract class VideoLifecycleCallbacks {
        open fun onVideoEnd() {}
    }
}
