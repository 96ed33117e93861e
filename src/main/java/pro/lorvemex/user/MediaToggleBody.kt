/*
 * Toggles the microphone, or the camera on video calls, in the given room, and changes local state
 * only while that room is still the current one.
 */
package pro.lorvemex.user

import io.livekit.android.room.Room

internal suspend fun RtcCalls.mediaToggleBody(mic: Boolean, room: Room) {
    try {
        if (mic) {
            // A muted microphone gets enabled, an open one disabled
            val microphoneEnabled = muted
            if (room.localParticipant.setMicrophoneEnabled(microphoneEnabled) && room === this.room)
                muted = !microphoneEnabled
        } else if (video) {
            val cameraEnabled = !camera
            if (room.localParticipant.setCameraEnabled(cameraEnabled) && room === this.room)
                camera = cameraEnabled
        }
        if (room === this.room) refreshTracks(room)
    } catch (_: Exception) {
        if (room === this.room) activity.toast("切换失败，请重试")
    } finally {
        // Clears the busy flag and refreshes the panel on success or failure, unless the room was
        // replaced.
        if (room === this.room) {
            controlsBusy = false
            panel.refresh()
        }
    }
}
