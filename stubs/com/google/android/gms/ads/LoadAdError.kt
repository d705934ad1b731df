// Stand-in for Google Mobile Ads (not served here): the error a failed ad load reports.
package com.google.android.gms.ads

class LoadAdError(val code: Int, val message: String, val domain: String)
