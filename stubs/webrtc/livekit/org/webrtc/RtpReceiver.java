// Stand-in for the native livekit WebRTC library (livekit.org.webrtc), which cannot load on a JVM;
// written from the app's calls in call/: used only as a parameter type of PeerConnection.Observer.
package livekit.org.webrtc;

public class RtpReceiver {
}
