// Stand-in for the Alibaba push SDK's services: RegisterService, TokenReportService,
// PushSwitchService and AckService each send one JSON request over the "agoo" ELS connection,
// under its own bizId, and read the push gateway's JSON answer {"code": ..., "msg": ...}.
package service

import android.content.Context
import com.alibaba.sdk.android.ams.common.securitybox.SecurityBoxServiceFactory
import com.alibaba.sdk.android.error.ErrorCode
import device.DeviceIdHelper
import els.ConnectionManager
import els.ElsException
import errorcode.PushErrorCodes
import java.nio.charset.StandardCharsets
import org.json.JSONObject

private const val BIZ_REGISTER = 2
private const val BIZ_TOKEN = 3
private const val BIZ_SWITCH = 4
private const val BIZ_STATUS = 5
private const val TIMEOUT_MS = 5000

private fun send(bizId: Int, request: JSONObject): ByteArray {
    val connection = ConnectionManager.getInstance().getConnection("agoo")
        ?: throw ElsException(els.ErrorCode.CONNECTION_ALREADY_CLOSED, "No agoo connection")
    val message = connection.createMessage(bizId, request.toString().toByteArray(StandardCharsets.UTF_8))
    return connection.sendRequest(message, TIMEOUT_MS, 1)
}

// The gateway's answer as a result code; a failed request gives the ELS error's name.
private fun ask(bizId: Int, request: JSONObject): Pair<ErrorCode, JSONObject?> = try {
    val answer = JSONObject(String(send(bizId, request), StandardCharsets.UTF_8))
    val code = answer.optString("code")
    (if (code == PushErrorCodes.SUCCESS.code) PushErrorCodes.SUCCESS else ErrorCode(code, answer.optString("msg"))) to answer
} catch (e: ElsException) {
    ErrorCode(e.getErrorCode().name, e.message ?: "") to null
}

class RegisterService {
    /** Registers this install with the gateway and keeps the device id it gives. */
    fun register(context: Context): ErrorCode {
        val box = SecurityBoxServiceFactory.getSecurityBoxService()
        val (code, answer) = ask(BIZ_REGISTER, JSONObject()
            .put("appKey", box.getAppKey() ?: "")
            .put("package", context.packageName)
            .put("utdid", DeviceIdHelper.getDeviceId(context)))
        if (code == PushErrorCodes.SUCCESS) {
            box.setAgooDeviceId(answer!!.getString("deviceId"))
        }
        return code
    }
}

class TokenReportService {
    /** Reports a vendor channel's push token for this device. */
    fun report(context: Context, type: String, token: String, sdkVersion: String?, vendorSdkVersion: String?): Boolean {
        val (code, _) = ask(BIZ_TOKEN, JSONObject()
            .put("type", type)
            .put("token", token)
            .putOpt("sdkVersion", sdkVersion)
            .putOpt("vendorSdkVersion", vendorSdkVersion))
        return code == PushErrorCodes.SUCCESS
    }
}

class PushSwitchService {
    fun disablePush(context: Context): ErrorCode = ask(BIZ_SWITCH, JSONObject().put("enabled", false)).first

    fun enablePush(context: Context): ErrorCode = ask(BIZ_SWITCH, JSONObject().put("enabled", true)).first
}

class AckService {
    /** Reports a push message's status; the gateway's answer, or null when it cannot be asked. */
    fun reportStatus(
        context: Context,
        messageId: String,
        source: String,
        status: String,
        extData: String?,
        errorCode: String?,
        type: String?,
        fromPkg: String?,
        fromAppkey: String?,
        notifyEnable: String?,
        isStartProc: Boolean,
        isFromCache: Boolean
    ): ByteArray? = try {
        send(BIZ_STATUS, JSONObject()
            .put("messageId", messageId)
            .put("source", source)
            .put("status", status)
            .putOpt("extData", extData)
            .putOpt("errorCode", errorCode)
            .putOpt("type", type)
            .putOpt("fromPkg", fromPkg)
            .putOpt("fromAppkey", fromAppkey)
            .putOpt("notifyEnable", notifyEnable)
            .put("isStartProc", isStartProc)
            .put("isFromCache", isFromCache))
    } catch (e: ElsException) {
        null
    }
}
