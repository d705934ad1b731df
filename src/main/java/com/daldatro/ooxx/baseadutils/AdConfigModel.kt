/*
 * Holds ad configuration read from JSON by Gson: a top-level id, token and show and click limits,
 * lists of interstitial and native entries keyed by position, and a refer block. Each property is
 * bound to its JSON key by @SerializedName, so renaming a Kotlin property does not change what is
 * read, but editing a key string does.
 */
package com.daldatro.ooxx.baseadutils

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-arg constructor; keys absent from
 * the JSON keep these defaults, so a missing agilityt_showlimit leaves 80.
 */
data class AdConfigModel (
    @SerializedName("agilityt_fbid")
    val catFbid: String = "",
    @SerializedName("agilityt_fbtoken")
    val catFbtoken: String = "",
    @SerializedName("agilityt_showlimit")
    val catShowlimit: Int = 80,
    @SerializedName("agilityt_clicklimit")
    val catClicklimit: Int = 50,
    @SerializedName("agilityt_interstitial_info")
    val catInterstitialInfo: List<CatInterstitialInfo> = emptyList(),
    @SerializedName("agilityt_native_info")
    val catNativeInfo: List<CatNativeInfo> = emptyList(),
    @SerializedName("agilityt_refer")
    val catRefer: CatRefer = CatRefer()
) {
    /**
     * Pairs a control integer, 1 by default, with a list of utm_campaign strings that stays empty
     * when the key is absent.
     */
    data class CatRefer(
        @SerializedName("agilityt_refer_control")
        val catReferControl: Int = 1,
        @SerializedName("utm_campaign")
        val utmCampaign: List<String> = emptyList()
    )

    /**
     * Has the same fields and JSON keys as CatNativeInfo: each entry carries a position string,
     * its own ad id list, and per-entry limits of 5 shows and 50 clicks by default.
     */
    data class CatInterstitialInfo(
        @SerializedName("ad_ids")
        val adIds: List<String> = emptyList(),
        @SerializedName("clicklimit")
        val clicklimit: Int = 50,
        @SerializedName("position")
        val position: String = "",
        @SerializedName("showlimit")
        val showlimit: Int = 5
    )

    data class CatNativeInfo(
        @SerializedName("ad_ids")
        val adIds: List<String> = emptyList(),
        @SerializedName("clicklimit")
        val clicklimit: Int = 50,
        @SerializedName("position")
        val position: String = "",
        @SerializedName("showlimit")
        val showlimit: Int = 5
    )
}
