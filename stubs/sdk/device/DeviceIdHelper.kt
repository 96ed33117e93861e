// Stand-in for the Alibaba push SDK's DeviceIdHelper: the install's device id (utdid), made once
// and kept in the app's preferences.
package device

import android.content.Context
import android.util.Base64
import java.security.SecureRandom

object DeviceIdHelper {
    private const val PREFS = "push_device"
    private const val KEY = "utdid"

    @JvmStatic
    @Synchronized
    fun getDeviceId(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getString(KEY, null) ?: newId().takeIf { store(context, it) }
    }

    internal fun newId(): String {
        val bytes = ByteArray(18).also { SecureRandom().nextBytes(it) }
        return Base64.encodeToString(bytes, Base64.NO_WRAP or Base64.URL_SAFE)
    }

    @Synchronized
    internal fun store(context: Context, id: String): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, id).commit()
}
