/*
 * Checks the server's reply to creating or joining a call and, if everything matches, opens the
 * media room. Each rejection shows a toast and calls finish. Stale replies post an end for the
 * call they returned. Accepted replies set the status, the phase and a deadline.
 */
package pro.lorvemex.user

import org.json.JSONObject

internal fun RtcCalls.handshakeResult(
    result: Result<JSONObject>,
    mark: Long,
    account: String,
    create: Boolean,
    offeredCallId: String,
    peerId: String,
    isVideo: Boolean,
) {
    val json = result.getOrNull()
    // A changed generation, another owner or a closed state makes this reply stale.
    if (!active || mark != generation || account != owner || closed) {
        json?.let { postTerminal(account, it.optString("id"), "end") }
        return
    }
    if (json == null) {
        val e = result.exceptionOrNull()
        activity.toast(friendly(e))
        val noLongerRinging = (e as? Api.Failure)?.code == "call_no_longer_ringing"
        // Passes an empty reason for a failed create or a call no longer ringing, and end
        // otherwise.
        finish(if (create || noLongerRinging) "" else "end")
        return
    }
    val callId = json.optString("id")
    if (!RtcRules.validId(callId) || !create && offeredCallId != callId) {
        activity.toast("通话邀请已失效")
        finish("")
        return
    }
    id = callId
    val server = json.optString("serverUrl")
    val token = json.optString("token")
    if (!RtcRules.validServer(server, Api.environment()) || token.isBlank()) {
        activity.toast("通话地址或参与人不匹配，请重新呼叫")
        finish("end")
        return
    }
    if (json.optJSONObject("peer")?.optString("id") != peerId ||
        json.optString("roomName") != "myg-call-$callId" ||
        json.optString("kind") != if (isVideo) "video" else "voice"
    ) {
        activity.toast("通话地址或参与人不匹配，请重新呼叫")
        finish("end")
        return
    }
    if (id in recent) {
        finish("end")
        return
    }
    status = if (create) "ringing" else "joining"
    phase = if (create) "等待对方接听…" else "正在连接…"
    // Outgoing calls wait 60000 ms for an answer, and joins wait 35000 ms to connect.
    deadline(if (create) 60000L else 35000L)
    openRoom(RtcRules.canonicalServer(server, Api.environment()), token, mark)
}
