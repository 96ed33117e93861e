// Stand-in for the Alibaba push SDK's IntentDispatch: starts the app's service named by the intent.
package com.alibaba.sdk.android.push.oldagoo.dispatch

import android.content.Context
import android.content.Intent
import android.util.Log

object IntentDispatch {
    @JvmStatic
    fun dispatchIntent(context: Context, intent: Intent, serviceName: String) {
        if (context.startService(intent) == null) {
            Log.w("IntentDispatch", "No service $serviceName for ${intent.action}")
        }
    }
}
