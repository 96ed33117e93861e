// Stand-in for LiveKit's prefixed WebRTC RTCStats: one stats object, its type and its members.
package livekit.org.webrtc;

import java.util.Map;

public final class RTCStats {
    private final String type;
    private final Map<String, Object> members;

    public RTCStats(String type, Map<String, Object> members) {
        this.type = type;
        this.members = members;
    }

    public String getType() { return type; }
    public Map<String, Object> getMembers() { return members; }
}
