// Stand-in for the native livekit WebRTC library (livekit.org.webrtc.audio), which cannot load on a
// JVM; written from the app's calls in call/: JavaAudioDeviceModule.builder(context)
// .createAudioDeviceModule(), handed to PeerConnectionFactory.Builder.setAudioDeviceModule. No audio
// device is opened.
package livekit.org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule {

    private JavaAudioDeviceModule() {
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private Builder() {
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule();
        }
    }
}
