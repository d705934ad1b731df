package com.daldatro.ooxx.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.activity.result.contract.ActivityResultContract
import com.daldatro.ooxx.Core

/**
 * Asks for VPN consent when the system needs it, then starts the service. The result is true when
 * the consent was refused.
 */
class StartService : ActivityResultContract<Void?, Boolean>() {
    override fun getSynchronousResult(
        context: Context,
        input: Void?
    ): ActivityResultContract.SynchronousResult<Boolean>? {
        // prepare gives an Intent when consent is still needed. Null means it is already granted,
        // so no dialog is shown.
        if (VpnService.prepare(context) != null) return null
        Core.startService()
        return ActivityResultContract.SynchronousResult(false)
    }

    /**
     * Reached only after getSynchronousResult saw a non-null Intent.
     */
    override fun createIntent(context: Context, input: Void?): Intent = VpnService.prepare(context)!!

    override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
        // Any code other than RESULT_OK counts as refused, including a dismissed dialog.
        if (resultCode != Activity.RESULT_OK) return true
        Core.startService()
        return false
    }
}
