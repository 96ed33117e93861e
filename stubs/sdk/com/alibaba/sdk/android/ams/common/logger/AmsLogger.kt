// Stand-in for the Alibaba push SDK's AmsLogger: logcat under each logger's tag.
package com.alibaba.sdk.android.ams.common.logger

import android.util.Log

class AmsLogger private constructor(private val tag: String) {
    fun i(message: String) { Log.i(tag, message) }
    fun w(message: String) { Log.w(tag, message) }
    fun e(message: String) { Log.e(tag, message) }

    companion object {
        @JvmStatic
        fun getLogger(tag: String) = AmsLogger(tag)

        /** -1 none, 0 warn, 1 info, 2 debug: debug when logcat lets the "AmsLogger" tag log it. */
        @JvmStatic
        fun getLogLevel(): Int = if (Log.isLoggable("AmsLogger", Log.DEBUG)) 2 else 1
    }
}
