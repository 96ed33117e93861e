// Stand-in for LiveKit's prefixed WebRTC RTCStatsCollectorCallback: receives a stats report.
package livekit.org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
