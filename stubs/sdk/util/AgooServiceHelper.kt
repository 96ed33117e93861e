// Stand-in for the Alibaba push SDK's AgooServiceHelper: the app's service that takes the
// org.agoo.android.intent.action.REPORT intent.
package util

import android.content.Context
import android.content.Intent

object AgooServiceHelper {
    @JvmStatic
    fun getCustomServiceName(context: Context): String? {
        val intent = Intent("org.agoo.android.intent.action.REPORT").setPackage(context.packageName)
        return context.packageManager.queryIntentServices(intent, 0).firstOrNull()?.serviceInfo?.name
    }
}
