// Stand-in for the Alibaba push SDK's ErrorCode: a result code and its message, equal by value.
package com.alibaba.sdk.android.error

data class ErrorCode(val code: String, val msg: String)
