// Stand-in for LiveKit's prefixed WebRTC VideoSink: what a video track renders into. The stand-in
// media carries no frames, so no frame callback is declared.
package livekit.org.webrtc;

public interface VideoSink {
}
