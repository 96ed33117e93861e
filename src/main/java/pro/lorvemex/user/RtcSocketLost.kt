package pro.lorvemex.user

import okhttp3.WebSocket

/** Clears the socket state when this exact socket ends; superseded sockets cannot affect their replacement. */
internal suspend fun rtcSocketLost(calls: RtcCalls, socket: WebSocket) {
    // A replaced socket closing late must not clear its replacement's state.
    if (calls.socket === socket) {
        calls.socket = null
        calls.socketReady = false
        calls.lastPoll = 0L
    }
}
