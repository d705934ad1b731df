/*
 * Reads the Play Store install referrer once and keeps it in SharePs under "referrer_url".
 * initialize connects only while no non-empty value is stored. On an OK response,
 * getInstallReferrer reads and saves the referrer, then closes the connection. getReferrerUrl
 * returns whatever is stored, so other code can check the referrer without reconnecting.
 */
package com.daldatro.ooxx.baseadutils.myadstool

import android.content.Context
import android.os.RemoteException
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import timber.log.Timber

object InstallReferrerHelper {

    /**
     * Assigned only inside initialize, and only when nothing is stored, so getInstallReferrer must
     * not run before initialize has built the client.
     */
    private lateinit var referrerClient: InstallReferrerClient

    fun initialize(context: Context) {
        // The check is on non-empty, so an empty referrer that was saved earlier leads to another
        // connection on the next launch.
        if (!isReferrerInfoSaved()) {
            referrerClient = InstallReferrerClient.newBuilder(context).build()
            referrerClient.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    when (responseCode) {
                        InstallReferrerClient.InstallReferrerResponse.OK -> {
                            // Connection established.
                            getInstallReferrer()
                        }
                        InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED ->
                            // API not available on the current Play Store app.
                            Timber.tag("InstallReferrer").d("Service not available or feature not supported")
                        InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE ->
                            // Connection couldn't be established.
                            Timber.tag("InstallReferrer").d("Service not available or feature not supported")
                    }
                    // getInstallReferrer ends the connection after an OK; any other answer ends it
                    // here.
                    if (responseCode != InstallReferrerClient.InstallReferrerResponse.OK) {
                        referrerClient.endConnection()
                    }
                }

                override fun onInstallReferrerServiceDisconnected() {
                    Timber.tag("InstallReferrer").d("Service disconnected, trying to reconnect")
                }
            })
        }
    }

    /**
     * Must run on a connected client, which is why it is called only from the OK branch.
     */
    internal fun getInstallReferrer() {
        try {
            val response = referrerClient.installReferrer
            val referrerUrl = response.installReferrer
            Timber.tag("InstallReferrer").d("Referrer URL: %s", referrerUrl)
            saveReferrerInfo(referrerUrl)
        } catch (e: RemoteException) {
            // Nothing is saved on failure, so the next initialize tries again.
            e.printStackTrace()
        } finally {
            // The connection is closed whether reading succeeds or throws.
            referrerClient.endConnection()
        }
    }

    private fun saveReferrerInfo(referrerUrl: String) {
        SharePs.putString("referrer_url", referrerUrl)
    }

    /**
     * Any non-empty stored string counts as saved.
     */
    private fun isReferrerInfoSaved(): Boolean {
        val referrerUrl = SharePs.getString("referrer_url", "")
        return referrerUrl.isNotEmpty()
    }

    /**
     * Returns the stored value, or the empty default when nothing was saved.
     */
    fun getReferrerUrl(): String {
        return SharePs.getString("referrer_url", "")
    }
}
