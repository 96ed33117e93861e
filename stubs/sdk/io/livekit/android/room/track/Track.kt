// Stand-in for LiveKit's tracks and track publications: no media flows; a track is an object whose
// publication state (sid, source, muted) the Room keeps in step with the call room.
package io.livekit.android.room.track

import java.util.concurrent.CopyOnWriteArraySet
import livekit.org.webrtc.VideoSink

open class Track internal constructor() {
    enum class Source { CAMERA, MICROPHONE }
}

open class VideoTrack internal constructor() : Track() {
    private val renderers = CopyOnWriteArraySet<VideoSink>()

    fun addRenderer(renderer: VideoSink) { renderers.add(renderer) }
    fun removeRenderer(renderer: VideoSink) { renderers.remove(renderer) }
}

class LocalVideoTrack internal constructor() : VideoTrack() {
    private var front = true

    /** Switches between the front and the back camera. */
    fun switchCamera() { front = !front }
}

class TrackPublication internal constructor(internal val sid: String, internal val source: Track.Source, val track: Track?) {
    @Volatile var muted = false
        internal set
}
