/*
 * Drives call state from one Room's event stream. A participant whose identity equals calls.peer
 * marks the call connected on joining, and its video tracks go to the panel. That peer leaving, or
 * the Room disconnecting or failing, finishes the call with "end". Reconnect events update the
 * phase text and the panel.
 */
package pro.lorvemex.user

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack

/** Listens only to the currently open Room. */
internal suspend fun rtcOpenRoomEvents(calls: RtcCalls, room: Room, mark: Long) {
    room.events.events.collect { event ->
        if (room !== calls.room || calls.generation != mark) return@collect
        when (event) {
            is RoomEvent.ParticipantConnected -> {
                if (event.participant.identity?.value == calls.peer) calls.connected()
            }
            is RoomEvent.ParticipantDisconnected -> if (event.participant.identity?.value == calls.peer) {
                RtcMediaProbe.event("peer_left_room")
                calls.activity.toast("对方已离开通话"); calls.finish("end")
            }
            is RoomEvent.TrackSubscribed -> if (event.participant.identity?.value == calls.peer) {
                calls.connected()
                if (event.track is VideoTrack) {
                    calls.panel.remote(event.track as VideoTrack)
                }
            }
            is RoomEvent.TrackUnsubscribed -> {
                // Unlike subscription, removal is not filtered by participant identity.
                if (event.track is VideoTrack) {
                    calls.panel.removeRemote(event.track as VideoTrack)
                }
            }
            is RoomEvent.TrackMuted, is RoomEvent.TrackUnmuted -> calls.refreshTracks(room)
            is RoomEvent.Reconnecting -> {
                calls.phase = "网络中断，正在重连…"
                calls.panel.refresh()
            }
            is RoomEvent.Reconnected -> {
                // After reconnecting, the call is marked connected again only when
                // calls.remoteJoined is set; otherwise it returns to the waiting phase.
                if (calls.remoteJoined) calls.connected()
                else {
                    calls.phase = "等待对方连接…"
                    calls.panel.refresh()
                }
                calls.refreshTracks(room)
            }
            is RoomEvent.Disconnected, is RoomEvent.FailedToConnect -> {
                RtcMediaProbe.event("room_disconnected")
                calls.activity.toast("通话连接已断开"); calls.finish("end")
            }
            else -> Unit
        }
    }
}
