/*
 * Schedules a timeout that ends the call unless a newer generation replaced it or the remote side
 * joined with media ready.
 */
package pro.lorvemex.user

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun RtcCalls.deadlineCheck(ms: Long, serial: Long) {
    scope.launch {
        delay(ms)
        if (serial != generation || !active || remoteJoined && mediaReady) return@launch
        activity.toast(if (incoming) "来电已结束" else "通话未接通")
        finish(if (incoming) "decline" else "end")
    }
}
