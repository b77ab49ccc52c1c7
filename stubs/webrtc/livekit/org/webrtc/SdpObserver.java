// Stand-in for the native livekit WebRTC library (livekit.org.webrtc), which cannot load on a JVM;
// written from the app's calls in call/. The app implements all four methods (onCreateSuccess with
// both a nullable and a non-null parameter; unannotated Java accepts both).
package livekit.org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription desc);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
