/*
 * Wraps an inflated ad_unified layout, whose root is a NativeAdView, and holds its nine child
 * views as typed fields that are looked up once. inflate passes the new view to bind. bind casts
 * the root and resolves each child through required, so a missing id fails at creation rather than
 * leaving a null field.
 */
package com.daldatro.ooxx.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.daldatro.ooxx.R
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAdView

/** The binding of res/layout/ad_unified.xml, written by hand as view binding would generate it. */
class AdUnifiedBinding private constructor(
    val root: NativeAdView,
    val adAdvertiser: TextView,
    val adAppIcon: ImageView,
    val adBody: TextView,
    val adCallToAction: Button,
    val adHeadline: TextView,
    val adMedia: MediaView,
    val adPrice: TextView,
    val adStars: RatingBar,
    val adStore: TextView
) {
    companion object {
        /**
         * The view is inflated with no parent, so the caller must add it to a container itself.
         */
        fun inflate(inflater: LayoutInflater): AdUnifiedBinding =
            bind(inflater.inflate(R.layout.ad_unified, null, false))

        fun bind(view: View): AdUnifiedBinding {
            // A root that is not a NativeAdView throws ClassCastException here.
            val root = view as NativeAdView
            return AdUnifiedBinding(
                root,
                root.required(R.id.ad_advertiser),
                root.required(R.id.ad_app_icon),
                root.required(R.id.ad_body),
                root.required(R.id.ad_call_to_action),
                root.required(R.id.ad_headline),
                root.required(R.id.ad_media),
                root.required(R.id.ad_price),
                root.required(R.id.ad_stars),
                root.required(R.id.ad_store)
            )
        }

        /**
         * findViewById gives null for an id the layout lacks; this turns that into a
         * NullPointerException that names the resource.
         */
        private fun <T : View> View.required(id: Int): T = findViewById(id)
            ?: throw NullPointerException("Missing required view with ID: ${resources.getResourceName(id)}")
    }
}
