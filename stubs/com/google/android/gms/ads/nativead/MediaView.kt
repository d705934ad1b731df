// Stand-in for Google Mobile Ads (not served here): the view of a native ad's media; it stays
// empty, since blank ads carry no media.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.ads.MediaContent

class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    var mediaContent: MediaContent? = null
}
