// Stand-in for the Alibaba push SDK's PushErrorCodes: the push channel's result codes.
package errorcode

import com.alibaba.sdk.android.error.ErrorCode

object PushErrorCodes {
    @JvmField val SUCCESS = ErrorCode("SUCCESS", "success")
    @JvmField val REPEATED_INIT = ErrorCode("REPEATED_INIT", "push channel is initialized or initializing")
    @JvmField val ELS_CONNECT_FAILED = ErrorCode("ELS_CONNECT_FAILED", "connecting to the push gateway failed")
    @JvmField val CONTEXT_NULL = ErrorCode("CONTEXT_NULL", "push environment has no context")
    @JvmField val CHANNEL_NOT_READY = ErrorCode("CHANNEL_NOT_READY", "push channel is not open")
    @JvmField val INVALID_DEVICE_ID = ErrorCode("INVALID_DEVICE_ID", "the gateway refused the device id")
    @JvmField val BLACK_DEVICE_ID = ErrorCode("BLACK_DEVICE_ID", "the device id is blacklisted")
    @JvmField val DEVICE_KICKED_OUT = ErrorCode("DEVICE_KICKED_OUT", "another connection took over the device id")
}
