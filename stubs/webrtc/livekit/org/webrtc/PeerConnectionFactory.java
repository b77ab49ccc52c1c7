// Stand-in for the native livekit WebRTC library (livekit.org.webrtc), which cannot load on a JVM;
// written from the app's calls in call/: initialize(InitializationOptions.builder(ctx)
// .createInitializationOptions()), builder().setAudioDeviceModule(adm).createPeerConnectionFactory(),
// createPeerConnection, createAudioSource, createAudioTrack.
//
// Like the native library, each factory has one signaling thread: every PeerConnection.Observer and
// SdpObserver callback of its connections runs there, in order, never on the caller's thread (the app
// moves state changes onto its own scope because "observer callbacks arrive off the main thread").
package livekit.org.webrtc;

import android.content.Context;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import livekit.org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {

    private static volatile boolean initialized;
    private static final AtomicInteger THREADS = new AtomicInteger();

    final ScheduledExecutorService signaling;

    private PeerConnectionFactory() {
        int n = THREADS.incrementAndGet();
        signaling = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "webrtc-signaling-" + n);
            t.setDaemon(true);
            return t;
        });
    }

    /** Must be called once before a factory is built, as with the native library. */
    public static void initialize(InitializationOptions options) {
        Objects.requireNonNull(options, "options");
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Returns a new connection whose callbacks go to {@code observer} on this factory's thread. */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config,
                                               PeerConnection.Observer observer) {
        Objects.requireNonNull(config, "config");
        Objects.requireNonNull(observer, "observer");
        return new PeerConnection(config, observer, signaling);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id, source);
    }

    public static class InitializationOptions {
        private InitializationOptions() {
        }

        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {
            private Builder() {
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Builder {
        private JavaAudioDeviceModule audioDeviceModule;

        private Builder() {
        }

        public Builder setAudioDeviceModule(JavaAudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException(
                        "PeerConnectionFactory.initialize was not called before createPeerConnectionFactory");
            }
            return new PeerConnectionFactory();
        }
    }
}
