// Stand-in for the Alibaba push SDK's PackageInfoHelper: the app's own PackageInfo, if any.
package util

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager

class PackageInfoHelper private constructor(val packageInfo: PackageInfo?) {
    companion object {
        @JvmStatic
        fun of(context: Context) = PackageInfoHelper(
            try {
                context.packageManager.getPackageInfo(context.packageName, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
        )
    }
}
