// Stand-in for the native livekit WebRTC library (livekit.org.webrtc), which cannot load on a JVM;
// written from the app's calls in call/: only the no-argument constructor is used.
package livekit.org.webrtc;

public class MediaConstraints {
    public MediaConstraints() {
    }
}
