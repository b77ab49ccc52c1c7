// Stand-in for the native livekit WebRTC library (livekit.org.webrtc), which cannot load on a JVM;
// written from the app's calls in call/. No media flows: the connection makes offer/answer
// descriptions with a few plain SDP lines, gathers ICE candidates on 127.0.0.1 after its local
// description is set, and reports CONNECTED (ICE and peer-connection state) once both its local and
// remote descriptions are set. close()/dispose() report CLOSED once; after that create/set calls
// fail and no further candidates or states are reported.
//
// Every callback runs on the factory's single signaling thread, in call order.
package livekit.org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PeerConnection {

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, DISCONNECTED, FAILED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public enum SdpSemantics { UNIFIED_PLAN }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public static class IceServer {
        public final String url;

        private IceServer(String url) {
            this.url = url;
        }

        public static Builder builder(String url) {
            return new Builder(url);
        }

        public static class Builder {
            private final String url;

            private Builder(String url) {
                this.url = url;
            }

            public IceServer createIceServer() {
                return new IceServer(url);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /** The app overrides every one of these. */
    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onConnectionChange(PeerConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    /** Delay before local candidates are reported, as gathering takes a moment on a device. */
    private static final long GATHER_DELAY_MS = 50;

    private final RTCConfiguration config;
    private final Observer observer;
    private final ScheduledExecutorService signaling;
    private final Random random = new Random();
    private final long sessionId = Math.abs(random.nextLong() % 1_000_000_000_000L) + 1;
    private final int candidatePort = 49152 + random.nextInt(16000);

    // Touched only on the signaling thread.
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private int sdpVersion = 1;
    private boolean gathered;
    private boolean connected;
    private boolean closed;

    // Touched from the caller's thread.
    private final List<String> trackLines = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();

    PeerConnection(RTCConfiguration config, Observer observer, ScheduledExecutorService signaling) {
        this.config = config;
        this.observer = observer;
        this.signaling = signaling;
    }

    // ── Tracks ──────────────────────────────────────────────────────────────

    /** Adds the track to the descriptions made from now on. */
    public void addTrack(AudioTrack track, List<String> streamIds) {
        synchronized (trackLines) {
            String stream = streamIds == null || streamIds.isEmpty() ? "-" : streamIds.get(0);
            trackLines.add("a=msid:" + stream + " " + track.id);
        }
    }

    // ── Offer / answer ──────────────────────────────────────────────────────

    public void createOffer(SdpObserver observer, MediaConstraints constraints) {
        post(() -> {
            if (closed) {
                observer.onCreateFailure("PeerConnection is closed");
            } else {
                observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, makeSdp()));
            }
        });
    }

    public void createAnswer(SdpObserver observer, MediaConstraints constraints) {
        post(() -> {
            if (closed) {
                observer.onCreateFailure("PeerConnection is closed");
            } else if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
                observer.onCreateFailure("createAnswer needs a remote offer");
            } else {
                observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, makeSdp()));
            }
        });
    }

    public void setLocalDescription(SdpObserver observer, SessionDescription desc) {
        post(() -> {
            if (!settable(observer, desc)) return;
            localDescription = desc;
            this.observer.onSignalingChange(desc.type == SessionDescription.Type.OFFER
                    ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            observer.onSetSuccess();
            if (!gathered) {
                gathered = true;
                signaling.schedule(() -> run(this::gather), GATHER_DELAY_MS, TimeUnit.MILLISECONDS);
            }
            reportConnectedOnce();
        });
    }

    /** Reports why a description cannot be set, or true when it can. */
    private boolean settable(SdpObserver observer, SessionDescription desc) {
        if (closed) {
            observer.onSetFailure("PeerConnection is closed");
            return false;
        }
        if (desc == null || desc.type == null) {
            observer.onSetFailure("no session description");
            return false;
        }
        return true;
    }

    public void setRemoteDescription(SdpObserver observer, SessionDescription desc) {
        post(() -> {
            if (!settable(observer, desc)) return;
            remoteDescription = desc;
            this.observer.onSignalingChange(desc.type == SessionDescription.Type.OFFER
                    ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            observer.onSetSuccess();
            reportConnectedOnce();
        });
    }

    // ── ICE ─────────────────────────────────────────────────────────────────

    /** Stores the peer's candidate; always accepted. */
    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (remoteCandidates) {
            remoteCandidates.add(candidate);
        }
        return true;
    }

    private void gather() {
        if (closed) return;
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        observer.onIceCandidate(new IceCandidate("0", 0,
                "candidate:1 1 udp 2122260223 127.0.0.1 " + candidatePort + " typ host generation 0"));
        observer.onIceCandidate(new IceCandidate("0", 0,
                "candidate:2 1 tcp 1518280447 127.0.0.1 9 typ host tcptype active generation 0"));
        // With GATHER_CONTINUALLY gathering never reports COMPLETE.
        if (config.continualGatheringPolicy != ContinualGatheringPolicy.GATHER_CONTINUALLY) {
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        }
    }

    private void reportConnectedOnce() {
        if (connected || closed || localDescription == null || remoteDescription == null) return;
        connected = true;
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onConnectionChange(PeerConnectionState.CONNECTING);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
    }

    // ── Teardown ────────────────────────────────────────────────────────────

    /** Reports CLOSED (signaling, ICE, connection) once; later create/set calls fail. */
    public void close() {
        post(() -> {
            if (closed) return;
            closed = true;
            observer.onSignalingChange(SignalingState.CLOSED);
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
            observer.onConnectionChange(PeerConnectionState.CLOSED);
        });
    }

    /** Closes the connection if still open; nothing else to free here. */
    public void dispose() {
        close();
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private String makeSdp() {
        StringBuilder sb = new StringBuilder()
                .append("v=0\r\n")
                .append("o=- ").append(sessionId).append(' ').append(sdpVersion++).append(" IN IP4 127.0.0.1\r\n")
                .append("s=-\r\n")
                .append("t=0 0\r\n")
                .append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n")
                .append("c=IN IP4 0.0.0.0\r\n")
                .append("a=mid:0\r\n")
                .append("a=sendrecv\r\n");
        synchronized (trackLines) {
            for (String line : trackLines) sb.append(line).append("\r\n");
        }
        return sb.append("a=rtpmap:111 opus/48000/2\r\n").toString();
    }

    private void post(Runnable task) {
        signaling.execute(() -> run(task));
    }

    /** An exception thrown by an app callback is printed, and the signaling thread carries on. */
    private static void run(Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            System.err.println("webrtc stand-in: callback threw");
            t.printStackTrace();
        }
    }
}
