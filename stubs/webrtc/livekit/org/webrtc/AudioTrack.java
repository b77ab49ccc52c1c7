// Stand-in for the native livekit WebRTC library (livekit.org.webrtc), which cannot load on a JVM;
// written from the app's calls in call/: created by PeerConnectionFactory.createAudioTrack;
// setEnabled(boolean) mutes or unmutes it.
package livekit.org.webrtc;

public class AudioTrack {

    final String id;
    final AudioSource source;
    private volatile boolean enabled = true;

    AudioTrack(String id, AudioSource source) {
        this.id = id;
        this.source = source;
    }

    /** Returns true when the value was applied, as the native call does. */
    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
