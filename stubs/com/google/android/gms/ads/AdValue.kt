// Stand-in for Google Mobile Ads (not served here): the revenue of a paid event.
package com.google.android.gms.ads

class AdValue(val valueMicros: Long)
