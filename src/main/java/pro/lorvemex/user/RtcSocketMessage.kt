package pro.lorvemex.user

import okhttp3.WebSocket

import org.json.JSONObject

/** Processes a frame only for the active signalling socket. */
internal suspend fun rtcSocketMessage(calls: RtcCalls, webSocket: WebSocket, account: String, event: JSONObject) {
    // Frames still arriving on a replaced socket are ignored.
    if (calls.socket === webSocket) calls.receive(account, event)
}
