package pro.lorvemex.user

import android.util.Log
import io.livekit.android.room.Room
import livekit.org.webrtc.RTCStats
import livekit.org.webrtc.RTCStatsReport

internal object RtcMediaProbe {
  private const val TAG = "CdogRtcQA"

  /**
   * Android's default level is INFO, so this stays off until the tag is set to DEBUG.
   */
  fun enabled(): Boolean = Log.isLoggable(TAG, Log.DEBUG)

  fun event(code: String) {
    if (enabled()) Log.d(TAG, "stage=$code")
  }

  fun sample(r: Room) {
    if (!enabled()) return
    r.getPublisherRTCStats { s -> report(s, true) }
    r.getSubscriberRTCStats { s -> report(s, false) }
  }

  private fun report(r: RTCStatsReport, sending: Boolean) {
    val t = if (sending) "outbound-rtp" else "inbound-rtp"
    var audio = 0L
    var video = 0L
    var frames = 0L
    r.statsMap.values.forEach { s: RTCStats ->
      if (s.type != t) return@forEach
      val m = s.members
      // A missing or non-numeric counter counts as zero.
      val b = (m[if (sending) "bytesSent" else "bytesReceived"] as? Number)?.toLong() ?: 0L
      // Reads "kind" and falls back to "mediaType"; streams with neither are skipped.
      when (m["kind"] ?: m["mediaType"]) {
        "audio" -> audio += b
        "video" -> {
          video += b
          frames += (m[if (sending) "framesEncoded" else "framesDecoded"] as? Number)?.toLong() ?: 0L
        }
      }
    }
    Log.d(TAG, "${if (sending) "tx" else "rx"} audioBytes=$audio videoBytes=$video videoFrames=$frames")

    val dir = if (sending) "txIce" else "rxIce"
    val all = r.statsMap
    // Prefer the transport's selected candidate pair, else fall back to a nominated, succeeded pair.
    val t0 = all.values.firstOrNull { it.type == "transport" && it.members["selectedCandidatePairId"] != null }
    val p = t0?.members?.get("selectedCandidatePairId")?.let { all[it] }
      ?: all.values.firstOrNull {
        it.type == "candidate-pair" && it.members["nominated"] == true && it.members["state"] == "succeeded"
      }
      ?: return
    val rc = all[p.members["remoteCandidateId"]]?.members ?: return
    // Only fixed labels reach the log, so unexpected protocol or candidate values become "other"
    // and no raw candidate field is printed.
    val proto = when (rc["protocol"]) { "udp" -> "udp"; "tcp" -> "tcp"; else -> "other" }
    val type = when (rc["candidateType"]) {
      "host" -> "host"
      "srflx" -> "srflx"
      "prflx" -> "prflx"
      "relay" -> "relay"
      else -> "other"
    }
    Log.d(TAG, "$dir protocol=$proto candidate=$type")
  }
}
