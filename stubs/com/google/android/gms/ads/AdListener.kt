// Stand-in for Google Mobile Ads (not served here): events of an AdLoader's load.
package com.google.android.gms.ads

/**
 * Only load failures here; the SDK class also reports loads and clicks.
 */
abstract class AdListener {

    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
