package pro.lorvemex.user

import okhttp3.WebSocket

/** Marks this exact socket ready and resets the poll timer. */
internal suspend fun rtcSocketOpen(calls: RtcCalls, webSocket: WebSocket) {
    // A late open callback from a replaced socket must not mark readiness.
    if (calls.socket === webSocket) {
        calls.socketReady = true
        calls.lastPoll = 0L
    }
}
