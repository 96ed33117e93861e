package pro.lorvemex.user

import io.livekit.android.room.Room

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Samples the Room with RtcMediaProbe every two seconds while it stays the open Room. */
internal suspend fun rtcOpenRoomSampler(scope: CoroutineScope, calls: RtcCalls, room: Room) {
    // Stops when the scope is cancelled or another Room replaces this one.
    while (scope.isActive && calls.room === room) {
        RtcMediaProbe.sample(room)
        delay(2_000)
    }
}
