// Stand-in for the LiveKit Android SDK's Room: joins the call room the stand-in server keeps, over a websocket
// to the room url carrying the token; who is there, their tracks and who left come from the room's messages.
package io.livekit.android.room

import android.content.Context
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoTrack
import java.io.IOException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import livekit.org.webrtc.RTCStatsCollectorCallback
import livekit.org.webrtc.RTCStatsReport
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class Room internal constructor(context: Context) {
    private companion object {
        val client = OkHttpClient()
    }

    val audioSwitchHandler: AudioSwitchHandler? = AudioSwitchHandler(context)
    val localParticipant = LocalParticipant(this)
    private val remotes = ConcurrentHashMap<Participant.Identity, RemoteParticipant>()
    val remoteParticipants: Map<Participant.Identity, RemoteParticipant> get() = remotes
    // Unbounded, so the socket thread never waits for the collector.
    private val bus = MutableSharedFlow<RoomEvent>(extraBufferCapacity = Int.MAX_VALUE)
    val events: EventListenable<RoomEvent> = object : EventListenable<RoomEvent> {
        override val events: SharedFlow<RoomEvent> = bus
    }
    @Volatile private var socket: WebSocket? = null
    @Volatile private var released = false

    /** Returns once the room has answered with "joined"; throws when the socket fails or closes before that. */
    suspend fun connect(url: String, token: String): Unit = suspendCancellableCoroutine { joined ->
        val request = Request.Builder().url(url).header("Authorization", "Bearer $token").build()
        val opened = client.newWebSocket(request, object : WebSocketListener() {
            // Messages of one socket arrive one at a time on its reader thread, which alone changes the members.
            override fun onMessage(webSocket: WebSocket, text: String) {
                val message = runCatching { JSONObject(text) }.getOrNull() ?: return
                when (message.optString("type")) {
                    "joined" -> {
                        localParticipant.identity = Participant.Identity(message.optString("identity"))
                        // Members already there are listed without ParticipantConnected; their tracks are
                        // subscribed below.
                        val members = message.optJSONArray("participants")
                        for (i in 0 until (members?.length() ?: 0)) members?.optJSONObject(i)?.let { member ->
                            val identity = Participant.Identity(member.optString("identity"))
                            remotes[identity] = RemoteParticipant(identity)
                            val tracks = member.optJSONArray("tracks")
                            for (j in 0 until (tracks?.length() ?: 0)) tracks?.optJSONObject(j)?.let { track(identity.value, it) }
                        }
                        if (joined.isActive) joined.resume(Unit)
                    }
                    "participant_joined" -> member(message.optString("identity"))
                    "track" -> track(message.optString("identity"), message)
                    "participant_left" -> left(message.optString("identity"))
                }
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) =
                lost(joined, IOException("room closed: $code $reason"))
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = lost(joined, t)
        })
        socket = opened
        joined.invokeOnCancellation { opened.cancel() }
    }

    private fun member(identity: String): RemoteParticipant {
        val key = Participant.Identity(identity)
        return remotes[key] ?: RemoteParticipant(key).also {
            remotes[key] = it
            bus.tryEmit(RoomEvent.ParticipantConnected(this, it))
        }
    }

    /** A new sid is subscribed; a known one only changes its muted state. */
    private fun track(identity: String, message: JSONObject) {
        val participant = member(identity)
        val sid = message.optString("sid")
        val muted = message.optBoolean("muted")
        val known = participant.publications[sid]
        if (known == null) {
            val source = if (message.optString("source") == "camera") Track.Source.CAMERA else Track.Source.MICROPHONE
            val track = if (source == Track.Source.CAMERA) VideoTrack() else Track()
            val publication = TrackPublication(sid, source, track).also { it.muted = muted }
            participant.publications[sid] = publication
            bus.tryEmit(RoomEvent.TrackSubscribed(this, track, publication, participant))
        } else if (known.muted != muted) {
            known.muted = muted
            bus.tryEmit(if (muted) RoomEvent.TrackMuted(this, known, participant)
                else RoomEvent.TrackUnmuted(this, known, participant))
        }
    }

    private fun left(identity: String) {
        val participant = remotes.remove(Participant.Identity(identity)) ?: return
        participant.publications.values.forEach { bus.tryEmit(RoomEvent.TrackUnsubscribed(this, it.track!!, it, participant)) }
        participant.publications.clear()
        bus.tryEmit(RoomEvent.ParticipantDisconnected(this, participant))
    }

    private fun lost(joined: CancellableContinuation<Unit>, error: Throwable) {
        if (joined.isActive) joined.resumeWithException(error)
        else if (!released) bus.tryEmit(RoomEvent.Disconnected(this, error as? Exception, error.message))
    }

    /** Tells the room a local track's state; false when the room socket is gone. */
    internal fun publish(sid: String, source: Track.Source, muted: Boolean): Boolean = socket?.send(JSONObject()
        .put("type", "track").put("sid", sid).put("source", source.name.lowercase(Locale.ROOT)).put("muted", muted)
        .toString()) ?: false

    /** Leaves the room: closing the socket is what tells the others. */
    fun release() {
        released = true
        socket?.close(1000, null)
        socket = null
    }

    /** The stand-in renderer draws nothing, so there is no drawing context to hand it. */
    fun initVideoRenderer(viewRenderer: TextureViewRenderer) = Unit

    // No media is sent or received, so both reports are empty.
    fun getPublisherRTCStats(callback: RTCStatsCollectorCallback) = callback.onStatsDelivered(RTCStatsReport(emptyMap()))
    fun getSubscriberRTCStats(callback: RTCStatsCollectorCallback) = callback.onStatsDelivered(RTCStatsReport(emptyMap()))
}
