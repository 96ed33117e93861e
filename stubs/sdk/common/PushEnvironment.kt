// Stand-in for the Alibaba push SDK's PushEnvironment: the app's context and the push gateway's
// address, host:port from the system property push.gateway.
package common

import android.content.Context

object PushEnvironment {
    @Volatile
    private var context: Context? = null

    @JvmStatic
    fun setContext(context: Context?) {
        this.context = context?.applicationContext
    }

    @JvmStatic
    fun getContext() = context

    @JvmStatic
    fun getHost(): String = System.getProperty("push.gateway", "127.0.0.1:5223")
}
