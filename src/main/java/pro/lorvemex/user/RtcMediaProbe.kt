/*
 * Logs WebRTC traffic and connection details for a LiveKit room, but only while the debug tag is
 * enabled. A sample asks the room for sender and receiver statistics, and each result goes to
 * report. report adds up byte and frame counters per media kind, then logs the protocol and type
 * of the active remote ICE candidate.
 */
package pro.lorvemex.user

import android.util.Log
import io.livekit.android.room.Room
import livekit.org.webrtc.RTCStats
import livekit.org.webrtc.RTCStatsReport

internal object RtcMediaProbe {
  private const val TAG = "CdogRtcQA"

  fun enabled(): Boolean = Log.isLoggable(TAG, Log.DEBUG)

  fun event(code: String) {
    if (enabled()) Log.d(TAG, "stage=$code")
  }

  fun sample(room: Room) {
    if (!enabled()) return
    // Each direction's report arrives through its own callback, and only the publisher side passes
    // true.
    room.getPublisherRTCStats { s -> report(s, true) }
    room.getSubscriberRTCStats { s -> report(s, false) }
  }

  private fun report(stats: RTCStatsReport, sending: Boolean) {
    val rtpType = if (sending) "outbound-rtp" else "inbound-rtp"
    var audio = 0L
    var video = 0L
    var frames = 0L
    stats.statsMap.values.forEach { s: RTCStats ->
      if (s.type != rtpType) return@forEach
      val members = s.members
      // Missing or non-numeric counters count as zero. Entries of any kind other than audio or
      // video are skipped.
      val bytes = (members[if (sending) "bytesSent" else "bytesReceived"] as? Number)?.toLong() ?: 0L
      when (members["kind"] ?: members["mediaType"]) {
        "audio" -> audio += bytes
        "video" -> {
          video += bytes
          frames += (members[if (sending) "framesEncoded" else "framesDecoded"] as? Number)?.toLong() ?: 0L
        }
      }
    }
    Log.d(TAG, "${if (sending) "tx" else "rx"} audioBytes=$audio videoBytes=$video videoFrames=$frames")

    val dir = if (sending) "txIce" else "rxIce"
    val all = stats.statsMap
    // Prefer the transport's selected candidate pair, else fall back to a nominated, succeeded pair.
    val transport = all.values.firstOrNull { it.type == "transport" && it.members["selectedCandidatePairId"] != null }
    val pair = transport?.members?.get("selectedCandidatePairId")?.let { all[it] }
      ?: all.values.firstOrNull {
        it.type == "candidate-pair" && it.members["nominated"] == true && it.members["state"] == "succeeded"
      }
      ?: return
    val remoteCandidate = all[pair.members["remoteCandidateId"]]?.members ?: return
    // Unrecognised protocol or candidate values are logged as "other", so the output keeps a fixed
    // set of labels.
    val proto = when (remoteCandidate["protocol"]) { "udp" -> "udp"; "tcp" -> "tcp"; else -> "other" }
    val type = when (remoteCandidate["candidateType"]) {
      "host" -> "host"
      "srflx" -> "srflx"
      "prflx" -> "prflx"
      "relay" -> "relay"
      else -> "other"
    }
    Log.d(TAG, "$dir protocol=$proto candidate=$type")
  }
}
