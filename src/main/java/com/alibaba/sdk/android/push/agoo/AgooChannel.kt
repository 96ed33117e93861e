/*
 * Keeps one process-wide push channel: initChannel opens the "agoo" ELS connection, and the
 * onConnected callback then registers the device on a worker thread, moving state from
 * UNINITIALIZED through INITIALIZING to INITIALIZED and setting the available flag. Third-party
 * tokens reported before the channel is available wait in pendingTokenRequests and are flushed
 * after registration succeeds, alongside a cache-report intent. Incoming business messages arrive
 * through onBizMessageReceived, are handed to AgooFactory and answered with a JSON ack. Status,
 * token and push-switch calls all check available first, while onClosed, onDisconnected,
 * closeChannel and reset clear it.
 */
package com.alibaba.sdk.android.push.agoo

import android.content.Context
import android.content.Intent
import com.alibaba.sdk.android.ams.common.logger.AmsLogger
import com.alibaba.sdk.android.ams.common.securitybox.SecurityBoxServiceFactory
import com.alibaba.sdk.android.error.ErrorCode
import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.oldagoo.control.AgooFactory
import com.alibaba.sdk.android.push.oldagoo.dispatch.IntentDispatch
import com.ut.device.UTDevice
import common.PushEnvironment
import device.DeviceIdHelper
import els.CloseReason
import els.ConnectionConfig
import els.ConnectionListener
import els.ConnectionManager
import els.ConnectionOptions
import els.ElsException
import els.LogLevel
import els.Message
import els.MessageCallback
import errorcode.PushErrorCodes
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import service.AckService
import service.PushSwitchService
import service.RegisterService
import service.TokenReportService
import util.AgooServiceHelper
import util.PackageInfoHelper

/**
 * Agoo 通道管理类
 *
 * 功能: ELS 连接 + 设备注册 + 消息处理
 *
 */
class AgooChannel private constructor() : ConnectionListener, MessageCallback {

    companion object {
        private val LOGGER: AmsLogger = AmsLogger.getLogger("AgooChannel")

        @Volatile
        private var instance: AgooChannel? = null

        @JvmStatic
        fun getInstance(): AgooChannel {
            // Double-checked locking: the fast path returns an existing instance without locking,
            // and the second check inside the lock stops two threads that both passed the first
            // check from each building one.
            return instance ?: synchronized(this) {
                instance ?: AgooChannel().also { instance = it }
            }
        }
    }

    /** 通道状态 */
    enum class ChannelState {
        /** 未初始化 */
        UNINITIALIZED,

        /** 初始化中 */
        INITIALIZING,

        /** 已初始化 */
        INITIALIZED
    }

    /**
     * Token 上报请求数据类
     */
    data class TokenRequest(
        val tokenType: String,
        val token: String,
        val sdkVersion: String?,
        val vendorSdkVersion: String?
    )

    /** 当前通道状态 */
    @Volatile
    private var state: ChannelState = ChannelState.UNINITIALIZED

    /** 通道是否可用 */
    private val available = AtomicBoolean(false)

    /** 初始化回调 */
    private var initCallback: CommonCallback? = null

    /** 设备注册服务 */
    private val registerService = RegisterService()

    /** Token 上报服务 */
    private val tokenReportService = TokenReportService()

    /** 推送开关服务 */
    private val pushSwitchService = PushSwitchService()

    /** 消息上报服务 */
    private val ackService = AckService()

    /**
     * Keyed by tokenType, so at most one waiting report per token type is held and a later report
     * of the same type replaces the earlier one. Filled only while the channel is not available
     * and drained by processAllPendingTokenRequests.
     */
    private val pendingTokenRequests = ConcurrentHashMap<String, TokenRequest>()

    /**
     * 构建 ELS ConnectionConfig
     */
    private fun buildConnectionConfig(context: Context): ConnectionConfig {
        // A missing or non-numeric app key becomes 0, and a missing version name, secret or device
        // id becomes an empty string; e.g. an app key string of "abc" yields appKey=0.
        val securityBoxService = SecurityBoxServiceFactory.getSecurityBoxService()
        val endpoint = PushEnvironment.getHost()
        val appKey = securityBoxService.getAppKey()?.toLongOrNull() ?: 0L
        val appVersion = PackageInfoHelper.of(context).packageInfo?.versionName ?: ""
        val appSecret = securityBoxService.getAppSecret() ?: ""
        val packageName = context.getPackageName()
        val utdid = DeviceIdHelper.getDeviceId(context) ?: ""

        LOGGER.i("Building ELS config: host=$endpoint, appKey=$appKey, bundleId=$packageName")

        return ConnectionConfig.builder()
            .host(endpoint)
            .appKey(appKey)
            .appVersion(appVersion)
            .appSecret(appSecret)
            .bundleId(packageName)
            .deviceId(utdid)
            .build()
    }

    /** 空响应：{} */
    private fun buildEmptyResponse(): ByteArray {
        // Used as the ack whenever no message id can be taken from the payload.
        return "{}".toByteArray(StandardCharsets.UTF_8)
    }

    /**
     * 响应：{"i":"消息ID"}
     */
    private fun buildResponse(data: ByteArray): ByteArray {
        // Expects the payload to be a JSON array and acks only the first element's "i" field; e.g.
        // [{"i":"42"},{"i":"43"}] yields {"i":"42"}. A non-array payload, an empty array, a first
        // element that is not an object, or a missing or empty id all fall through to {}.
        try {
            val jsonStr = String(data, StandardCharsets.UTF_8)
            val jsonArray = JSONArray(jsonStr)
            if (jsonArray.length() > 0) {
                val firstItem = jsonArray.getJSONObject(0)
                val messageId = firstItem.optString("i", "")
                if (messageId.isNotEmpty()) {
                    val responseJson = JSONObject()
                    responseJson.put("i", messageId)  // 消息ID
                    return responseJson.toString().toByteArray(StandardCharsets.UTF_8)
                }
            }
        } catch (e: Exception) {
            LOGGER.e("Failed to build response: ${e.message}")
        }
        // 解析失败也返回空响应
        return buildEmptyResponse()
    }

    /**
     * 转换日志级别为 ELS 日志级别
     */
    private fun convertToElsLogLevel(): LogLevel {
        // Maps the numeric AmsLogger level onto ELS levels: -1 silences, 0 to 2 rise from WARN to
        // DEBUG, and any other value, for example 5, falls back to INFO.
        return when (AmsLogger.getLogLevel()) {
            -1 -> LogLevel.NONE
            0 -> LogLevel.WARN
            1 -> LogLevel.INFO
            2 -> LogLevel.DEBUG
            else -> LogLevel.INFO
        }
    }

    private fun enqueueTokenRequest(request: TokenRequest) {
        val key = request.tokenType
        // put returns the replaced entry, so a non-null result means a queued report of the same
        // type was overwritten and only the newest token for that type will be sent.
        val existing = pendingTokenRequests.put(key, request)
        if (existing != null) {
            LOGGER.i("Token request with type '$key' already exists, replacing with new request")
        }
        LOGGER.i("Enqueued token request: ${request.tokenType}, total pending: ${pendingTokenRequests.size}")
    }

    /** 处理推送业务消息（解析并下发给 AGOO）*/
    private fun handlePushMessage(data: ByteArray) {
        val context = PushEnvironment.getContext()
        // Without a context the message is dropped, not retried; the caller still acks it because
        // buildResponse runs afterwards regardless of what happens here.
        if (context == null) {
            LOGGER.e("Context is null, cannot handle push message")
            return
        }
        try {
            // Exceptions from msgReceive are only logged, so dispatch failures never change the
            // ack returned to ELS.
            AgooFactory.getInstance(context).msgReceive(data, "accs")
            LOGGER.i("Push message handled successfully")
        } catch (e: Exception) {
            LOGGER.e("handlePushMessage error: ${e.message}")
        }
    }

    private fun performTokenReport(context: Context, request: TokenRequest) {
        // Each report runs on its own new thread, so callers never block on the service call and
        // several reports may run at once; the outcome is only logged and a failed report is not
        // queued again.
        Thread {
            try {
                val isSuccess = tokenReportService.report(
                    context,
                    request.tokenType,
                    request.token,
                    request.sdkVersion,
                    request.vendorSdkVersion
                )
                if (isSuccess) {
                    LOGGER.i("Token report success: ${request.tokenType}")
                } else {
                    LOGGER.e("Token report failed: ${request.tokenType}")
                }
            } catch (e: Exception) {
                LOGGER.e("Token report error: ${e.message}")
            }
        }.start()
    }

    private fun processAllPendingTokenRequests(context: Context) {
        if (pendingTokenRequests.isEmpty()) {
            LOGGER.i("No pending token requests to process")
            return
        }

        // The count logged here can differ from what is drained, since reportThirdToken may add
        // entries concurrently.
        LOGGER.i("Processing ${pendingTokenRequests.size} pending token requests")

        // Each request is removed as it is taken, so one queued meanwhile is never dropped
        // unreported.
        val requests = pendingTokenRequests.keys.mapNotNull { pendingTokenRequests.remove(it) }

        // Nothing is reported synchronously here; each drained request gets its own thread through
        // performTokenReport.
        requests.forEach { request ->
            performTokenReport(context, request)
        }
    }

    /**
     * 初始化通道（建立 ELS 连接 → 设备注册 → 上报待处理 Token）
     *
     * @param context 上下文
     * @param callback 初始化回调
     */
    @Synchronized
    fun initChannel(context: Context, callback: CommonCallback?) {
        // @Synchronized serialises callers, so only one can move state out of UNINITIALIZED; a
        // call while INITIALIZING or INITIALIZED gets REPEATED_INIT and leaves the stored callback
        // untouched.
        if (state != ChannelState.UNINITIALIZED) {
            LOGGER.w("AgooChannel initialization completed or in progress.")
            callback?.onFailed(
                PushErrorCodes.REPEATED_INIT.code,
                PushErrorCodes.REPEATED_INIT.msg
            )
            return
        }

        // State changes before connect so a concurrent or repeated call is rejected, and the
        // callback is stored for onConnected or onClosed to consume later.
        state = ChannelState.INITIALIZING
        initCallback = callback

        try {
            val config = buildConnectionConfig(context)
            val options = ConnectionOptions(convertToElsLogLevel())
            // Registers this object as the message handler under key 1.
            val messageCallbacks = mapOf(1 to this)

            LOGGER.i("Building ELS connection...")
            // Returning normally does not make the channel usable: success arrives later through
            // onConnected, failure through the catch blocks here or through onClosed.
            ConnectionManager.getInstance().connect(
                context,
                "agoo",
                config,
                options,
                this,
                messageCallbacks
            )
            LOGGER.i("ELS connection built successfully, waiting for onConnected callback...")
        } catch (e: ElsException) {
            // Either failure path resets state to UNINITIALIZED so initChannel can be called
            // again; ELS errors report their own error-code name, anything else maps to
            // ELS_CONNECT_FAILED.
            LOGGER.e("Failed to build ELS connection: ${e.message}")
            state = ChannelState.UNINITIALIZED
            callback?.onFailed(
                e.getErrorCode().name,
                e.message ?: "Unknown error"
            )
        } catch (e: Exception) {
            LOGGER.e("Failed to build ELS connection: ${e.message}")
            state = ChannelState.UNINITIALIZED
            callback?.onFailed(
                PushErrorCodes.ELS_CONNECT_FAILED.code,
                PushErrorCodes.ELS_CONNECT_FAILED.msg
            )
        }
    }

    /**
     * ELS ConnectionListener: 连接成功回调
     */
    override fun onConnected() {
        // Invoked by the ELS connection, not by this class; registration is moved off the callback
        // thread.
        LOGGER.i("ELS connection established, starting AGOO device registration...")

        val context = PushEnvironment.getContext()
        // Without a context the init fails with CONTEXT_NULL and the stored callback is cleared,
        // so a later onClosed cannot report the same init again.
        if (context == null) {
            LOGGER.e("Context is null, cannot register AGOO device")
            state = ChannelState.UNINITIALIZED
            available.set(false)
            initCallback?.onFailed(
                PushErrorCodes.CONTEXT_NULL.code,
                PushErrorCodes.CONTEXT_NULL.msg
            )
            initCallback = null
            return
        }

        Thread {
            // register blocks, so it runs on a new thread, and state and available are set only
            // once its result is known.
            val returnCode = registerService.register(context)
            // Taken and cleared at once, so the init callback fires at most once and an init started
            // after this result keeps its own callback.
            val callback = initCallback.also { initCallback = null }
            // On success the callback fires before queued tokens are flushed and the cache report
            // is sent; a null agoo device id is passed on as an empty string.
            if (PushErrorCodes.SUCCESS == returnCode) {
                state = ChannelState.INITIALIZED
                available.set(true)

                val agooDeviceId = SecurityBoxServiceFactory.getSecurityBoxService().getAgooDeviceId()
                LOGGER.i("AgooChannel initialized successfully, agooDeviceId=$agooDeviceId")

                callback?.onSuccess(agooDeviceId ?: "")

                // Tokens queued before available became true are sent here; later calls to
                // reportThirdToken go straight to performTokenReport.
                processAllPendingTokenRequests(context)

                triggerCacheMessageReport(context)
            } else {
                // A failed registration tears the connection down and resets state, so the whole
                // initChannel sequence must run again to retry.
                ConnectionManager.getInstance().disconnect("agoo")
                state = ChannelState.UNINITIALIZED
                available.set(false)
                LOGGER.e("AgooChannel initialization failed")

                callback?.onFailed(
                    returnCode.code,
                    returnCode.msg
                )
            }
        }.start()
    }

    override fun onConnecting() {
        LOGGER.i("ELS connection connecting...")
    }

    override fun onDisconnected(reason: String) {
        LOGGER.w("ELS connection disconnected: $reason")
        // Only the available flag is cleared and state is left as it is, so calls gated on
        // isChannelOpened fail or queue until a later successful registration.
        available.set(false)
    }

    /**
     * 触发离线消息上报
     *
     * 在设备注册成功后调用
     */
    private fun triggerCacheMessageReport(context: Context) {
        try {
            LOGGER.i("Triggering cache message report...")
            // Builds an explicit intent with the REPORT action aimed at the app's own configured
            // service class; with no class name configured the report is skipped.
            val reportServiceClassName = AgooServiceHelper.getCustomServiceName(context)
            if (reportServiceClassName.isNullOrEmpty()) {
                LOGGER.w("agooCustomServiceName is empty, skip cache message report")
                return
            }

            val intent = Intent()
            intent.action = "org.agoo.android.intent.action.REPORT"
            intent.setPackage(context.getPackageName())
            intent.setClassName(context.getPackageName(), reportServiceClassName)
            IntentDispatch.dispatchIntent(context, intent, reportServiceClassName)
        } catch (e: Exception) {
            // Errors are logged and swallowed, so a failed dispatch does not undo the completed
            // init or stop the token flush that ran before it.
            LOGGER.e("triggerCacheMessageReport error: ${e.message}")
        }
    }

    /**
     * 判断通道是否已连接
     */
    fun isChannelOpened(): Boolean {
        // Reflects only the available flag, which becomes true after device registration succeeds,
        // not when the ELS connection first opens.
        return available.get()
    }

    /**
     * 重置通道
     */
    @Synchronized
    fun reset() {
        // Being @Synchronized like closeChannel and initChannel, reset cannot interleave with an
        // init call on the same instance; the connection is closed and state cleared before the
        // register cache is reset.
        closeChannel()
        SecurityBoxServiceFactory.getSecurityBoxService().resetRegisterCache()
    }

    /** 关闭通道 */
    @Synchronized
    fun closeChannel() {
        LOGGER.i("Closing AgooChannel...")
        try {
            // Disconnect errors are only logged, so the state and available resets below always
            // run.
            ConnectionManager.getInstance().disconnect("agoo")
        } catch (e: Exception) {
            LOGGER.w("Error closing ELS connection: ${e.message}")
        }
        state = ChannelState.UNINITIALIZED
        available.set(false)
    }

    @JvmOverloads
    @Throws(JSONException::class)
    fun reportPushStatus(
        context: Context,
        messageId: String,
        source: String,
        status: String,
        extData: String? = null,
        errorCode: String? = null,
        type: String? = null,
        fromPkg: String? = null,
        fromAppkey: String? = null,
        notifyEnable: String? = null,
        isStartProc: Boolean = false,
        isFromCache: Boolean = false
    ): ByteArray? {
        // Returns null without calling ackService when the channel is not available; otherwise it
        // returns whatever reportStatus gives, and that call runs on the caller's thread, unlike
        // the token and switch operations.
        if (!isChannelOpened()) {
            LOGGER.e("Channel not ready, cannot report push status")
            return null
        }
        // 调用 ackService 上报消息状态
        return ackService.reportStatus(
            context,
            messageId,
            source,
            status,
            extData,
            errorCode,
            type,
            fromPkg,
            fromAppkey,
            notifyEnable,
            isStartProc,
            isFromCache
        )
    }

    /**
     * 上报第三方 Token（如厂商推送 token）
     *
     */
    @JvmOverloads
    fun reportThirdToken(
        context: Context,
        tokenType: String,
        token: String,
        sdkVersion: String? = null,
        vendorSdkVersion: String? = null
    ) {
        LOGGER.i(
            "reportThirdToken: type=${tokenType}, token=${token}, sdkVer=${sdkVersion}, vendorVer=${vendorSdkVersion}"
        )

        // 创建请求对象
        val request = TokenRequest(tokenType, token, sdkVersion, vendorSdkVersion)

        // 检查通道是否可用
        if (!isChannelOpened()) {
            // While unavailable the request waits, replaces any earlier queued request of the same
            // type, and is sent only after a later successful registration.
            LOGGER.i("Channel not ready, enqueuing token request: $tokenType")
            enqueueTokenRequest(request)
            return
        }

        // 如果通道可用，立即执行请求
        performTokenReport(context, request)
    }

    /**
     * 取消推送服务
     *
     * @param context  上下文
     * @param callback 回调（可选）
     */
    @JvmOverloads
    fun disablePush(context: Context, callback: CommonCallback? = null) {
        LOGGER.i("disablePush: disabling push")

        // Fails fast with CHANNEL_NOT_READY rather than queueing; the switch call runs on a new
        // thread, so the callback arrives on that thread, not the caller's.
        if (!isChannelOpened()) {
            LOGGER.e("Channel not ready, cannot disable push")
            callback?.onFailed(
                PushErrorCodes.CHANNEL_NOT_READY.code,
                PushErrorCodes.CHANNEL_NOT_READY.msg
            )
            return
        }

        Thread {
            val returnCode = pushSwitchService.disablePush(context)
            if (PushErrorCodes.SUCCESS == returnCode) {
                LOGGER.i("Disable push success")
                callback?.onSuccess("success")
            } else {
                LOGGER.e("Disable push failed")
                callback?.onFailed(returnCode.code, returnCode.msg)
            }
        }.start()
    }

    /**
     * 恢复推送服务
     *
     * @param context  上下文
     * @param callback 回调（可选）
     */
    @JvmOverloads
    fun enablePush(context: Context, callback: CommonCallback? = null) {
        LOGGER.i("enablePush: enabling push")

        // Mirrors disablePush: same readiness check, same threading, and "success" as the
        // onSuccess payload.
        if (!isChannelOpened()) {
            LOGGER.e("Channel not ready, cannot enable push")
            callback?.onFailed(
                PushErrorCodes.CHANNEL_NOT_READY.code,
                PushErrorCodes.CHANNEL_NOT_READY.msg
            )
            return
        }

        Thread {
            val returnCode = pushSwitchService.enablePush(context)
            if (PushErrorCodes.SUCCESS == returnCode) {
                LOGGER.i("Enable push success")
                callback?.onSuccess("success")
            } else {
                LOGGER.e("Enable push failed")
                callback?.onFailed(returnCode.code, returnCode.msg)
            }
        }.start()
    }

    /**
     * ELS MessageCallback: 业务消息回调
     */
    override fun onBizMessageReceived(message: Message): ByteArray {
        // The returned bytes are the ack sent back over ELS; every path returns something, falling
        // back to {}.
        LOGGER.i("Received biz message: bizId=${message.bizId}, dataLength=${message.data.size}")

        try {
            val data = message.data
            // Empty data is not dispatched and is answered with {}.
            if (data.isNotEmpty()) {
                // The whole payload is logged as UTF-8 text before dispatch.
                LOGGER.i("Message content: ${String(data, StandardCharsets.UTF_8)}")
                // 处理推送消息：解析业务内容并下发给 AGOO
                handlePushMessage(data)
                // The ack is built from the message data even when dispatch failed, since
                // handlePushMessage swallows its own errors.
                return buildResponse(data)
            } else {
                LOGGER.w("Received empty message")
            }
        } catch (e: Exception) {
            LOGGER.e("Failed to process biz message: ${e.message}")
        }

        // 处理异常时返回空响应
        return buildEmptyResponse()
    }

    /**
     * ELS ConnectionListener: 连接关闭回调
     */
    override fun onClosed(reason: CloseReason) {
        LOGGER.i("ELS connection closed: $reason")
        // Unlike onDisconnected, a close resets state as well, so initChannel may be called again.
        available.set(false)
        state = ChannelState.UNINITIALIZED

        // Only the invalid, blacklisted and kicked-out device cases produce an error code; a user
        // close or any other reason yields null and leaves initCallback as it is.
        val errorCode: ErrorCode? = when (reason) {
            CloseReason.INVALID_DEVICE_ID -> {
                LOGGER.w("InvalidDeviceId received, regenerating utdid locally...")
                val context = PushEnvironment.getContext()
                if (context != null) {
                    // The new utdid does not affect this connection; per the log it applies on the
                    // next cold start. Without a context regeneration is skipped but
                    // INVALID_DEVICE_ID is still reported.
                    val success = UTDevice.regenerateUtdid(context)
                    if (success) {
                        LOGGER.i("Utdid regenerated, will take effect on next cold start")
                    } else {
                        LOGGER.e("Failed to regenerate utdid")
                    }
                }
                PushErrorCodes.INVALID_DEVICE_ID
            }
            CloseReason.BLACK_DEVICE_ID -> {
                LOGGER.w("Device ID is blacklisted")
                PushErrorCodes.BLACK_DEVICE_ID
            }
            CloseReason.KICKED_OUT -> {
                LOGGER.w("Duplicated device ID, kicked out")
                PushErrorCodes.DEVICE_KICKED_OUT
            }
            CloseReason.CLOSED_BY_USER -> {
                LOGGER.i("Connection closed by user")
                null
            }
            else -> {
                null
            }
        }

        // The error reaches initCallback only if it has not been consumed yet, e.g. a close before
        // registration finished; once onConnected's worker has taken it, the close is just logged.
        if (errorCode != null) {
            initCallback?.let { callback ->
                callback.onFailed(errorCode.code, errorCode.msg)
                initCallback = null
            }
        }
    }
}
