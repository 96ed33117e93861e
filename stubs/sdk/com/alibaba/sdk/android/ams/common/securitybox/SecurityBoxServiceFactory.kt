// Stand-in for the Alibaba push SDK's security box: the app's key and secret and the device id
// that registration gave, held for the process.
package com.alibaba.sdk.android.ams.common.securitybox

class SecurityBoxService internal constructor() {
    @Volatile private var appKey: String? = null
    @Volatile private var appSecret: String? = null
    @Volatile private var agooDeviceId: String? = null

    fun getAppKey() = appKey
    fun getAppSecret() = appSecret
    fun getAgooDeviceId() = agooDeviceId

    fun setAppCredentials(appKey: String?, appSecret: String?) {
        this.appKey = appKey
        this.appSecret = appSecret
    }

    fun setAgooDeviceId(agooDeviceId: String?) {
        this.agooDeviceId = agooDeviceId
    }

    /** Forgets the registration, so the next one starts afresh. */
    fun resetRegisterCache() {
        agooDeviceId = null
    }
}

object SecurityBoxServiceFactory {
    private val service = SecurityBoxService()

    @JvmStatic
    fun getSecurityBoxService() = service
}
