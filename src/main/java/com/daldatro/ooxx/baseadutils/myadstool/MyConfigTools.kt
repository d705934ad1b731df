/*
 * Enforces ad load limits and reads ad, Facebook and referrer settings from a parsed config, and
 * passes only the reachable entries of a server list to the profile store. initializeAdConfig must
 * run first, because every config getter reads the lateinit adConfigModel and would throw before
 * it is set. Show and click counters live in SharePs, both per position and overall, and isCanLoad
 * compares them with the configured limits inside a 24-hour window. saveStartTime opens that
 * window and clears the counters. For the server list, each entry is probed with a TCP connect off
 * the main thread, and the survivors are re-serialized and handed to ProfileManager.
 */
package com.daldatro.ooxx.baseadutils.myadstool

import android.text.format.DateUtils
import com.daldatro.ooxx.MyApplication
import com.daldatro.ooxx.baseadutils.AdConfigModel
import com.daldatro.ooxx.database.ProfileManager
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import java.io.ByteArrayInputStream
import java.math.BigDecimal
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Currency
import kotlin.sequences.sequenceOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * A single shared instance. Its only in-memory state is adConfigModel; all counters and the window
 * start live in SharePs.
 */
object MyConfigTools {
    // 定义所有广告位KEY
    private lateinit var adConfigModel: AdConfigModel
    val adKey = "agilityt_ad_oceswa"
    val vpnKey = "agilityt_wayui"
    val noset = "agilityt_nosetnative"
    val loadingAd = "agilityt_loading"
    val succed = "agilityt_success"
    val disSucced = "agilityt_dissuccess"
    val startSpeed = "agilityt_optsucc"
    val allBack = "agilityt_back"
    val nativeHome = "homagilityt_"
    val nativeServer = "servers_agilityt_"
    val nativeSpeed = "optimi_agilityt_na"
    val nativeNoset = "agilityt_nosetnative"
    val nativeSuccess = "success_agilityt_na"
    private val nativeDisSucc = "success_agilityt_na"

    /**
     * Gson throws on malformed JSON and returns null for empty input, so a bad payload fails here
     * rather than later. Calling this again replaces the whole model.
     */
    fun initializeAdConfig(adInfo: String) {
        adConfigModel = GsonBuilder()
            .create()
            .fromJson(adInfo, AdConfigModel::class.java)
            ?: throw IllegalArgumentException("adInfo 解析失败，结果为 null")
    }

    /**
     * Returns at once, because the probing runs in a launched coroutine. With a null tag there is
     * no tag filter, so every entry that has a server and a port gets probed.
     */
    fun initializeVpnConfig(config: String) {
        MyConfigTools.useFilterJsonFromString(config, requiredTag = null)
    }

    /**
     * The client token and app id must be set before sdkInitialize reads them. Both come from
     * adConfigModel, so the ad config must already be initialized.
     */
    fun initializeFacebookConfig() {
        FacebookSdk.setClientToken(MyConfigTools.getConfigFacebookToken())
        FacebookSdk.setApplicationId(MyConfigTools.getConfigFacebookId())
        FacebookSdk.sdkInitialize(MyApplication.applicationContext())
        FacebookSdk.fullyInitialize()
    }

    /**
     * The stored start time is treated as missing when it is zero or less.
     */
    fun saveStartTime() {
        val startTime = getStartTime()
        val nowTime = getNowTime()
        // Example: a window started at 10:00 is reset by a call at 10:01 the next day, because
        // 24h01m is greater than DAY_IN_MILLIS. Clearing happens before start_time is written, so
        // the new start survives the clear.
        if (startTime <= 0 || nowTime - startTime > DateUtils.DAY_IN_MILLIS) {
            SharePs.clearExceptReferrerUrl()
            Timber.tag("MyAds_cleared").d("Shared preferences cleared")
            SharePs.putLong("start_time", nowTime)
        }
    }

    fun isCanLoad(position: String): Boolean {
        // Once a day has passed without saveStartTime being called, this check is false and every
        // position is blocked until the window is reset.
        val isWithin24Hours = (getNowTime() - getStartTime() <= DateUtils.DAY_IN_MILLIS)
        // A count that has reached its limit blocks loading. For example, with a show limit of 50
        // and 50 recorded shows, no more loads are allowed.
        val isPositionShowCheck =
            (getUserPositionShowCount(position) < getConfigPositionShowCount(position))
        val isPositionClickCheck =
            (getUserPositionClickCount(position) < getConfigPositionClickCount(position))
        // Totals shared by all positions, so one busy position can use up the allowance of every
        // other position.
        val isAllShowCheck = (getUserAllShowCount() < getConfigAllShowCount())
        val isAllClickCheck = (getUserAllClickCount() < getConfigAllClickCount())

        val canLoad =
            isWithin24Hours && isPositionShowCheck && isPositionClickCheck && isAllShowCheck && isAllClickCheck

        Timber.tag("MyAds_$position").d(
            "Time within 24 hours: %b, Position show check: %b, Position click check: %b, All show check: %b, All click check: %b, Can load ad: %b",
            isWithin24Hours,
            isPositionShowCheck,
            isPositionClickCheck,
            isAllShowCheck,
            isAllClickCheck,
            canLoad
        )

        return canLoad
    }

    /**
     * Writes the same key that getUserPositionShowCount reads. The "ad_show_one_" prefix must stay
     * identical in both methods.
     */
    fun savePositionShowCount(position: String) {
        val count = SharePs.getInt("ad_show_one_$position")
        SharePs.putInt("ad_show_one_$position", count + 1)
        Timber.tag("MyAds_$position").d("Saved position show count for %s: %d", position, count + 1)
    }

    private fun getUserPositionShowCount(position: String): Int {
        val count = SharePs.getInt("ad_show_one_$position")
        Timber.tag("MyAds_$position").d("User position show count for %s: %d", position, count)
        return count
    }

    /**
     * Writes the same key that getUserPositionClickCount reads. Keep the "ad_click_one_" prefix in
     * sync between the two.
     */
    fun savePositionClickCount(position: String) {
        val count = SharePs.getInt("ad_click_one_$position")
        SharePs.putInt("ad_click_one_$position", count + 1)
        Timber.tag("MyAds_$position")
            .d("Saved position click count for %s: %d", position, count + 1)
    }

    private fun getUserPositionClickCount(position: String): Int {
        val count = SharePs.getInt("ad_click_one_$position")
        Timber.tag("MyAds_$position").d("User position click count for %s: %d", position, count)
        return count
    }

    /**
     * Increments the overall show counter independently of the per-position one, so a caller
     * tracking both must call both methods.
     */
    fun saveAllShowCount() {
        val count = SharePs.getInt("ad_show_all")
        SharePs.putInt("ad_show_all", count + 1)
        Timber.tag("MyAds").d("Saved all show count: %d", count + 1)
    }

    private fun getUserAllShowCount(): Int {
        val count = SharePs.getInt("ad_show_all")
        Timber.tag("MyAds").d("User all show count: %d", count)
        return count
    }

    fun saveAllClickCount() {
        val count = SharePs.getInt("ad_click_all")
        SharePs.putInt("ad_click_all", count + 1)
        Timber.tag("MyAds").d("Saved all click count: %d", count + 1)
    }

    private fun getUserAllClickCount(): Int {
        val count = SharePs.getInt("ad_click_all")
        Timber.tag("MyAds").d("User all click count: %d", count)
        return count
    }

    private fun getConfigPositionShowCount(position: String): Int {
        val catInterstitialInfo =
            adConfigModel.catInterstitialInfo.find { it.position == position }
        Timber.tag("MyAds_$position").d(
            "Config position show count for %s: %d",
            position,
            catInterstitialInfo?.showlimit
        )
        // A position with no config entry falls back to 50 shows.
        return catInterstitialInfo?.showlimit ?: 50
    }

    private fun getConfigPositionClickCount(position: String): Int {
        val catInterstitialInfo =
            adConfigModel.catInterstitialInfo.find { it.position == position }
        Timber.tag("MyAds_$position").d(
            "Config position click count for %s: %d",
            position,
            catInterstitialInfo?.clicklimit
        )
        // The fallback here is 5 clicks. For example, an unconfigured position with 5 recorded
        // clicks fails the click check in isCanLoad.
        return catInterstitialInfo?.clicklimit ?: 5
    }

    private fun getConfigAllShowCount(): Int {
        val catShowLimit = adConfigModel.catShowlimit
        Timber.tag("MyAds").d("Config all show count: %d", catShowLimit)
        return catShowLimit
    }

    private fun getConfigAllClickCount(): Int {
        val catClickLimit = adConfigModel.catClicklimit
        Timber.tag("MyAds").d("Config all click count: %d", catClickLimit)
        return catClickLimit
    }

    /**
     * An unconfigured position yields an empty list, not null, so callers can iterate the result
     * without checks.
     */
    fun getConfigInterstitialAdId(position: String): List<String> {
        val catInterstitialInfo =
            adConfigModel.catInterstitialInfo.find { it.position == position }
        val adIds = catInterstitialInfo?.adIds ?: emptyList()
        Timber.tag("MyAds_$position").d(
            "Position: %s, Interstitial Ad IDs: %s",
            position,
            adIds.joinToString(", ")
        )
        return adIds
    }

    private fun getConfigFacebookId(): String {
        val catFacebookId = adConfigModel.catFbid
        Timber.tag("MyAds_FaceId").d("Config FBID: %s", catFacebookId)
        return catFacebookId
    }

    private fun getConfigFacebookToken(): String {
        val catFacebookToken = adConfigModel.catFbtoken
        // Only the fact of loading is logged, not the token value.
        Timber.tag("MyAds_FaceToken").d("Config FBToken loaded")
        return catFacebookToken
    }

    private fun getUserReferrer(): String {
        val userReferrer = InstallReferrerHelper.getReferrerUrl()
        Timber.tag("MyAds_UserReferrer").d("User referrer URL: %s", userReferrer)
        return userReferrer
    }

    /**
     * Only a value of exactly 1 enables the feature; any other number returns false.
     */
    fun openReferrer(): Boolean {
        val refer = adConfigModel.catRefer
        val openRefer = (refer.catReferControl == 1)
        Timber.tag("MyAds_openRefer").d("Config ReferControl: %d", refer.catReferControl)
        return openRefer
    }

    private fun getConfigReferrer(): List<String> {
        val configRefer = adConfigModel.catRefer.utmCampaign
        Timber.tag("MyAds_ConfigRefer")
            .d("Config referrers: %s", configRefer.joinToString(", "))
        return configRefer
    }

    /**
     * Uses a substring match and returns at the first configured entry found anywhere in the
     * stored referrer URL. For example, "utm_campaign=abc123" matches an entry "abc". An empty
     * config list always gives false.
     */
    fun containsReferrer(): Boolean {
        val userReferrer = getUserReferrer()
        for (configRefer in this.getConfigReferrer()) {
            if (userReferrer.contains(configRefer)) {
                Timber.tag("MyAds_containsRefer").d("Matched referrer: %s", configRefer)
                return true
            }
        }
        Timber.tag("MyAds_containsRefer").d("No referrer matched")
        return false
    }

    private fun getStartTime(): Long {
        val startTime = SharePs.getLong("start_time")
        Timber.tag("MyAds_StartTime").d("Start time in millis: %d", startTime)
        return startTime
    }

    private fun getNowTime(): Long {
        val nowTime = System.currentTimeMillis()
        Timber.tag("MyAds_NowTime").d("Current time in millis: %d", nowTime)
        return nowTime
    }

    fun getConfigNativeAdId(position: String): List<String> {
        val catNativeInfo = adConfigModel.catNativeInfo.find { it.position == position }
        val adIds = catNativeInfo?.adIds ?: emptyList()
        Timber.tag("MyAds_$position").d(
            "Position: %s, Native Ad IDs: %s",
            position,
            adIds.joinToString(", ")
        )
        return adIds
    }

    /**
     * The value is in millionths, and dividing by a Double keeps the fraction. For example,
     * 1,500,000 gives 1.5, while 2,500 gives 0.0025, which is then raised to the 0.01 floor.
     */
    fun logValueEvent(microprice: Long) {
        // 把microprice数值除以一百万转换成价值
        val value = microprice / 1000000.0

        // 判断value是否小于0.01，如果小于，就设置成0.01
        val finalValue = if (value < 0.01) 0.01 else value

        val logger = AppEventsLogger.newLogger(MyApplication.applicationContext())
        val bigDecimal = BigDecimal.valueOf(finalValue)
        logger.logPurchase(bigDecimal, Currency.getInstance("USD"))
    }

    /**
     * The timeout is in milliseconds and applies to the connect only. Socket.use closes the socket
     * whether or not the connect succeeds.
     */
    private suspend fun isServerReachable(
        server: String,
        port: Int,
        timeout: Int = 5000
    ): Boolean =
        withContext(Dispatchers.IO) {
            // Any exception, such as an unresolvable host, a refused connection or a timeout, is
            // logged and reported as unreachable.
            try {
                Socket().use { socket ->
                    socket.connect(InetSocketAddress(server, port), timeout)
                    true
                }
            } catch (e: Exception) {
                Timber.e(e, "Error connecting to server $server:$port")
                false
            }
        }

    /**
     * The coroutine starts on Main, but each probe switches to the IO dispatcher, so the main
     * thread never blocks on a socket. Probes run one after another, so several dead servers can
     * add up to several five-second waits. A root that is not a JSON array, or an element that is
     * not an object, throws here; the catch below then logs it, and no profiles are created.
     */
    private fun useFilterJsonFromString(jsonString: String, requiredTag: String? = null) {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                if (jsonString.isNotEmpty()) {
                    val jsonArray = JsonParser.parseString(jsonString).asJsonArray
                    val reachableServers = JsonArray()

                    for (element in jsonArray) {
                        val jsonObject = element.asJsonObject
                        // An entry without a "server" or "server_port" key is skipped.
                        val server = jsonObject["server"]?.asString ?: continue
                        val port = jsonObject["server_port"]?.asInt ?: continue
                        // The tag is optional. An entry without a tag passes only when requiredTag
                        // is null.
                        val tag = jsonObject["tag"]?.asString

                        val passesTagFilter = requiredTag == null || requiredTag == tag
                        // The tag filter is evaluated first, so entries that fail it are never
                        // probed.
                        if (passesTagFilter && isServerReachable(server, port)) {
                            Timber.i("Server $server:$port with tag $tag is reachable.")
                            reachableServers.add(jsonObject)
                        } else if (!passesTagFilter) {
                            Timber.i("Server $server:$port does not match the required tag $requiredTag.")
                        } else {
                            Timber.e("Server $server:$port with tag $tag is not reachable.")
                        }
                    }

                    // When nothing is reachable, ProfileManager is not called at all, and whatever
                    // profiles it already holds are left untouched.
                    if (reachableServers.size() > 0) {
                        // The reachable entries are serialized unchanged, with all their original
                        // fields, so the profile store receives the same shape as the input JSON.
                        val updatedJsonString = Gson().toJson(reachableServers)
                        val inputStream =
                            ByteArrayInputStream(updatedJsonString.toByteArray(Charsets.UTF_8))
                        // The bytes are wrapped as a one-element stream sequence for the call
                        // below.
                        val profiles = sequenceOf(inputStream)
                        ProfileManager.createProfilesFromJson(profiles, true)
                    } else {
                        Timber.e("No reachable servers found with the required tag $requiredTag.")
                    }
                } else {
                    Timber.e("JSON string is empty.")
                }
            } catch (e: Exception) {
                Timber.e(e, "Error processing JSON from string")
            }
        }
    }


}
