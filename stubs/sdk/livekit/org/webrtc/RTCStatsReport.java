// Stand-in for LiveKit's prefixed WebRTC RTCStatsReport: the stats objects of one report, by id.
package livekit.org.webrtc;

import java.util.Map;

public final class RTCStatsReport {
    private final Map<String, RTCStats> statsMap;

    public RTCStatsReport(Map<String, RTCStats> statsMap) { this.statsMap = statsMap; }

    public Map<String, RTCStats> getStatsMap() { return statsMap; }
}
