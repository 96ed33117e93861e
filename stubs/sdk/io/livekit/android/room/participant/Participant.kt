// Stand-in for LiveKit's participants: a member of the call room, named by its identity (the user's
// public id), and its track publications.
package io.livekit.android.room.participant

import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

open class Participant internal constructor(identity: Identity?) {
    @JvmInline
    value class Identity(val value: String)

    @Volatile var identity: Identity? = identity
        internal set
    /** By track sid. */
    internal val publications = ConcurrentHashMap<String, TrackPublication>()

    fun getTrackPublication(source: Track.Source): TrackPublication? = publications.values.firstOrNull { it.source == source }
}

class RemoteParticipant internal constructor(identity: Identity) : Participant(identity)

class LocalParticipant internal constructor(private val room: Room) : Participant(null) {
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean = setEnabled(Track.Source.MICROPHONE, enabled)
    suspend fun setCameraEnabled(enabled: Boolean): Boolean = setEnabled(Track.Source.CAMERA, enabled)

    /** The first enable publishes a new track, later calls mute or unmute it; false when the room can't be told. */
    private fun setEnabled(source: Track.Source, enabled: Boolean): Boolean {
        val publication = getTrackPublication(source) ?: if (!enabled) return true else TrackPublication(
            "TR_" + UUID.randomUUID(), source, if (source == Track.Source.CAMERA) LocalVideoTrack() else Track())
        if (!room.publish(publication.sid, source, !enabled)) return false
        publication.muted = !enabled
        publications[publication.sid] = publication
        return true
    }
}
