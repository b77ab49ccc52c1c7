// Stand-in for the native livekit WebRTC library (livekit.org.webrtc), which cannot load on a JVM;
// written from the app's calls in call/: created by PeerConnectionFactory.createAudioSource, disposed.
package livekit.org.webrtc;

public class AudioSource {

    private volatile boolean disposed;

    AudioSource() {
    }

    public void dispose() {
        disposed = true;
    }
}
