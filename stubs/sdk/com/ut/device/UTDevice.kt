// Stand-in for the UT device SDK's UTDevice: replaces the install's device id (utdid).
package com.ut.device

import android.content.Context
import device.DeviceIdHelper

object UTDevice {
    @JvmStatic
    fun regenerateUtdid(context: Context): Boolean = DeviceIdHelper.store(context, DeviceIdHelper.newId())
}
