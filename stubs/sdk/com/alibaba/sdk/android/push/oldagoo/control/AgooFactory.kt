// Stand-in for the Alibaba push SDK's AgooFactory: decodes a push message, a JSON array of
// {"i": message id, "b": body}, and hands each push to the app's listener.
package com.alibaba.sdk.android.push.oldagoo.control

import android.content.Context
import java.nio.charset.StandardCharsets
import org.json.JSONArray

class AgooFactory private constructor() {

    fun interface MessageListener {
        fun onMessage(messageId: String, body: String)
    }

    /** source names the channel the message came through ("accs"). */
    fun msgReceive(data: ByteArray, source: String) {
        val pushes = JSONArray(String(data, StandardCharsets.UTF_8))
        for (i in 0 until pushes.length()) {
            val push = pushes.getJSONObject(i)
            listener?.onMessage(push.getString("i"), push.optString("b"))
        }
    }

    companion object {
        private val instance = AgooFactory()

        @Volatile
        private var listener: MessageListener? = null

        @JvmStatic
        fun getInstance(context: Context) = instance

        @JvmStatic
        fun setMessageListener(listener: MessageListener?) {
            this.listener = listener
        }
    }
}
