/*
 * Runs one audio call at a time over WebRTC, using the backend reached through Net.api to start,
 * answer and end calls and to relay signals. A loop calls pollTick every two seconds; it moves the
 * Compose-observable CallState through IDLE, INCOMING or RINGING, CONNECTING, CONNECTED and ENDED,
 * and passes offer, answer and ice signals to handleSignal. After answering, the callee builds the
 * PeerConnection and sends the offer; the caller builds its own connection when that offer arrives
 * and replies with an answer. ensure supplies the context, AudioManager and factory, and hangup
 * and resetToIdle both release media through teardownMedia.
 */
package com.torvavia.qa.call

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.util.Log
import androidx.compose.runtime.mutableStateOf
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.asArrOrNull
import com.torvavia.qa.data.asObjOrNull
import com.torvavia.qa.data.optInt
import com.torvavia.qa.data.optStr
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import livekit.org.webrtc.AudioSource
import livekit.org.webrtc.AudioTrack
import livekit.org.webrtc.DataChannel
import livekit.org.webrtc.IceCandidate
import livekit.org.webrtc.MediaConstraints
import livekit.org.webrtc.MediaStream
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.RtpReceiver
import livekit.org.webrtc.SdpObserver
import livekit.org.webrtc.SessionDescription
import livekit.org.webrtc.audio.JavaAudioDeviceModule

// ─────────────────────────────────────────────────────────────────────────────
// WebRTC Audio Calling Engine
//
// Protocol:
//   • Signals (offer / answer / ice) arrive through the call poll
//   • The caller answers an incoming SDP offer
//   • Both sides exchange ICE candidates individually (trickle ICE)
//   • WebRTC establishes peer-to-peer media; signals are for negotiation only.
// ─────────────────────────────────────────────────────────────────────────────

object CallController {

    private const val TAG              = "QaCall"
    /**
     * start waits this long before every pollTick, so the first poll runs 2 s after start and a
     * signal can take up to 2 s plus request time to arrive.
     */
    private const val POLL_MS          = 2000L
    /**
     * armConnectWatchdog waits this long, and it then hangs up with "failed" only if the status is
     * still CONNECTING.
     */
    private const val CONNECT_TIMEOUT_MS = 35_000L   // auto-cancel after 35 s no connect
    private const val END_TO_IDLE_MS   = 3000L       // show ENDED screen for 3 s
    /**
     * Shared by the looping ring in startRing and the one-shot tone in blip.
     */
    private const val RING_VOLUME      = 70          // ToneGenerator volume 0-100

    // Public STUN servers.
    private val STUN = listOf(
        "stun:stun.l.google.com:19302",
        "stun:stun1.l.google.com:19302",
    )

    // Compose-observable state. All writes go through `writeState` / `update`
    // under a lock so concurrent writers can't clobber each other.
    private val stateHolder = mutableStateOf(CallState())
    /**
     * Reads come from the Compose state holder, so each write recomposes observers; the private
     * setter is used only by writeState and update.
     */
    var state: CallState
        get() = stateHolder.value
        private set(value) { stateHolder.value = value }

    // Single app-scoped coroutine scope for all call work
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * watchdogJob is the pending connect timeout, endToIdleJob the pending ENDED-to-IDLE reset,
     * and loopStarted stops start from launching a second poll loop.
     */
    private var watchdogJob: Job?    = null
    private var endToIdleJob: Job?   = null
    private var loopStarted          = false

    // ── Audio infra ──────────────────────────────────────────────────────────
    private var appContext: Context?                          = null
    private var audioManager: AudioManager?                   = null
    /**
     * factory stays null if ensure was never called or WebRTC init threw; factoryTried makes init
     * run at most once, even after a failure.
     */
    private var factory: PeerConnectionFactory?               = null
    private var factoryTried                                   = false
    private var pc: PeerConnection?                            = null
    private var audioSource: AudioSource?                      = null
    private var audioTrack: AudioTrack?                        = null
    /**
     * Becomes true once applyRemote has set a remote description; until then incoming ICE
     * candidates are queued in pendingIce rather than added.
     */
    private var remoteSet                                      = false
    /**
     * iceLock guards every read and write of pendingIce.
     */
    private val iceLock                                        = Any()
    private val pendingIce                                     = ArrayList<IceCandidate>()
    /**
     * Values saved by setupAudioMode and put back by restoreAudioMode; audioModeActive stops a
     * second setup from overwriting them with the in-communication settings.
     */
    private var savedAudioMode: Int                            = AudioManager.MODE_NORMAL
    private var savedSpeaker: Boolean                          = false
    private var audioModeActive: Boolean                       = false

    // ── Ringback / ring sound ─────────────────────────────────────────────────
    private var ringJob: Job?                 = null
    /**
     * Kept so stopRing can stop and release the generator that the ring loop uses.
     */
    private var toneGen: ToneGenerator?       = null

    /** "caller" | "callee" — tells us the WebRTC role for this call. */
    private var side: String = ""

    // ─────────────────────────────────────────────────────────────────────────
    // Lifecycle
    // ─────────────────────────────────────────────────────────────────────────

    fun ensure(context: Context) {
        // The application context outlives any Activity passed in; mutedPref reads preferences
        // through it.
        val app = context.applicationContext
        appContext = app
        // The lookup is repeated on each ensure until it yields a manager; a failed cast gives
        // null.
        if (audioManager == null) {
            audioManager = runCatching {
                app.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            }.getOrNull()
        }
        // Initialise the WebRTC factory once. Failure is non-fatal: we still
        // poll/ring, we just can't send or receive audio.
        if (!factoryTried) {
            factoryTried = true
            try {
                // The global initialize has to happen before the factory builder is used.
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(app)
                        .createInitializationOptions()
                )
                // The audio device module handles microphone capture and playout for the factory.
                val adm = JavaAudioDeviceModule.builder(app).createAudioDeviceModule()
                factory = PeerConnectionFactory.builder()
                    .setAudioDeviceModule(adm)
                    .createPeerConnectionFactory()
            } catch (t: Throwable) {
                Log.e(TAG, "WebRTC init failed; audio disabled but calls stay stable", t)
                factory = null
            }
        }
    }

    /**
     * The loop runs until the given scope is cancelled; loopStarted stays true afterwards, so
     * later calls to start return at once.
     */
    fun start(scope: CoroutineScope) {
        if (loopStarted) return
        loopStarted = true
        scope.launch {
            while (true) {
                delay(POLL_MS)
                // pollTick wraps its network call in runCatching, so a failed request skips one
                // tick and the loop continues.
                pollTick()
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Caller side: initiate a call
    // ─────────────────────────────────────────────────────────────────────────

    fun startCall(toEmail: String, toName: String) {
        // Only one call at a time: the request is ignored unless the state is IDLE.
        if (state.status != CallStatus.IDLE) return
        side = "caller"
        // The state is written before the request so the UI shows RINGING at once, with callId 0
        // until requestCall stores it. Name fallback: toName "" and toEmail "a@b" gives "a@b";
        // both blank gives "Admin".
        writeState(CallState(
            status   = CallStatus.RINGING,
            peerName = toName.ifBlank { toEmail.ifBlank { "Admin" } },
        ))
        startRing()
        appScope.launch { requestCall(toEmail, toName) }
    }

    private suspend fun requestCall(toEmail: String, toName: String) {
        val response = runCatching {
            Net.api.callStart(buildJsonObject {
                put("to", toEmail)
                put("to_name", toName)
            })
        }.getOrNull()
        val body = response?.body()
        // A network error, a non-2xx response or an empty body all return to idle. resetToIdle
        // skips the ENDED screen and sends no hangup, because no call id exists yet.
        if (response == null || !response.isSuccessful || body == null) {
            Log.w(TAG, "callStart rejected (code=${response?.code()})")
            resetToIdle()
            return
        }
        // A call id of 0 is treated as having no id throughout this object.
        val callId = body.optInt("call_id")
        // The id is stored only if the call is still ringing without an id; if the user hung up in
        // the meantime, the status has moved on and control falls through to cancel the call on
        // the server.
        if (state.status == CallStatus.RINGING && state.callId == 0) {
            update { it.copy(callId = callId) }
            return
        }
        // the outgoing call is no longer wanted: cancel it on the server
        if (callId != 0) {
            runCatching {
                Net.api.callEnd(buildJsonObject {
                    put("call_id", callId)
                    put("reason", "cancelled")
                })
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Callee side: accept incoming call
    // ─────────────────────────────────────────────────────────────────────────

    fun answer() {
        // Only an INCOMING call can be answered.
        if (state.status != CallStatus.INCOMING) return
        val id = state.callId
        side = "callee"
        stopRing()
        // CONNECTING plus the watchdog means the call is hung up with "failed" unless the peer
        // connection reports CONNECTED within 35 s.
        writeState(state.copy(status = CallStatus.CONNECTING))
        armConnectWatchdog()
        appScope.launch { answerCall(id) }
    }

    /** Callee: tell the backend we accepted, then set up WebRTC and send the offer. */
    private suspend fun answerCall(cid: Int) {
        // A failed answer POST is only logged; WebRTC setup goes on regardless.
        runCatching { Net.api.callAnswer(buildJsonObject { put("call_id", JsonPrimitive(cid)) }) }
            .onFailure { Log.w(TAG, "answer POST failed", it) }
        // createPeerConnectionAndAudio calls setupAudioMode again; audioModeActive turns that
        // second call into a no-op.
        setupAudioMode()
        // A missing factory or a failed connection build ends the call, which shows ENDED and
        // posts callEnd for this id.
        if (!createPeerConnectionAndAudio()) return hangup("ended")
        val pc = this.pc ?: return hangup("ended")
        // A failed offer cancels the suspended createSdp; runCatching turns that into null and the
        // call is hung up.
        val offer = runCatching { createSdp(pc, true) }.getOrNull() ?: return hangup("ended")
        // A failure to set the local description is ignored, and the offer is sent anyway.
        runCatching { setSdp(pc, true, offer) }
        // sendSignal drops the offer when callId is 0.
        sendSignal("offer", sdpPayload("offer", offer.description))
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Mute / hangup
    // ─────────────────────────────────────────────────────────────────────────

    fun toggleMute() {
        // The mute flag is stored even when no track exists yet; createPeerConnectionAndAudio
        // applies it to the track it creates.
        val nowMuted = !state.muted
        update { it.copy(muted = nowMuted) }
        runCatching { audioTrack?.setEnabled(!nowMuted) }
    }

    /**
     * Ignored in IDLE or ENDED, so repeated triggers from the observer, the watchdog and the poll
     * act only once per call.
     */
    fun hangup(reason: String) {
        val s = state
        if (s.status == CallStatus.IDLE || s.status == CallStatus.ENDED) return
        stopRing()
        cancelWatchdog()
        val id = s.callId
        // startedAtMs is set only on reaching CONNECTED; for example, a call connected 65,400 ms
        // ago gives 65, and a call that never connected gives 0.
        val secs = if (s.startedAtMs > 0L)
            ((System.currentTimeMillis() - s.startedAtMs) / 1000L).toInt() else 0
        teardownMedia()
        // The fresh CallState keeps only peerName and endedSecs, so callId and muted go back to
        // their defaults.
        writeState(CallState(
            status    = CallStatus.ENDED,
            peerName  = s.peerName,
            endedSecs = secs,
        ))
        side = ""
        // The server is told only when a call id is known.
        if (id != 0) {
            appScope.launch { endCall(id, reason) }
        }
        // A previous pending reset is cancelled, so only the latest one can move ENDED to IDLE.
        endToIdleJob?.cancel()
        endToIdleJob = appScope.launch { resetAfterHangup() }
    }

    private suspend fun endCall(cid: Int, reason: String) {
        // Errors are swallowed, because the local state has already moved to ENDED.
        runCatching { Net.api.callEnd(buildJsonObject { put("call_id", JsonPrimitive(cid)); put("reason", JsonPrimitive(reason)) }) }
    }

    private suspend fun resetAfterHangup() {
        delay(END_TO_IDLE_MS)
        // The status is checked again so that a call started during the wait is not reset.
        if (state.status == CallStatus.ENDED) resetToIdle()
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Polling
    // ─────────────────────────────────────────────────────────────────────────

    private suspend fun pollTick() {
        // A network failure, a non-2xx response or an empty body skips this tick with no state
        // change.
        val resp = runCatching { Net.api.callPoll() }.getOrNull() ?: return
        if (!resp.isSuccessful) return
        val body = resp.body() ?: return

        val incoming = asObjOrNull(body["incoming"])
        val active   = asObjOrNull(body["active"])
        val signals  = asArrOrNull(body["signals"])

        // ── Incoming call (callee path) ───────────────────────────────────────
        if (incoming != null && state.status == CallStatus.IDLE) {
            side = "callee"
            writeState(CallState(
                status   = CallStatus.INCOMING,
                peerName = optStr(incoming, "from_name"),
                callId   = optInt(incoming, "call_id"),
            ))
            // Both the blip and the ring are skipped when the user's call_mute preference is set.
            blip()
            startRing()
        }

        // Nothing more to do while idle
        if (state.status == CallStatus.IDLE) return

        // ── Server says connected (caller path: callee accepted) ─────────────
        if (active != null && side == "caller" && state.status == CallStatus.RINGING) {
            if (optStr(active, "status") == "connected") {
                stopRing()
                writeState(state.copy(status = CallStatus.CONNECTING))
                armConnectWatchdog()
            }
        }

        // ── Populate peer name once we have call context ──────────────────────
        if (active != null && state.peerName.isBlank()) {
            val name = optStr(active, "peer_name")
            if (name.isNotBlank()) update { it.copy(peerName = name) }
        }

        // ── Process signaling messages ─────────────────────────────────────────
        signals?.forEach { el ->
            val s    = asObjOrNull(el) ?: return@forEach
            val kind = optStr(s, "kind")
            val raw  = optStr(s, "payload")
            if (kind.isEmpty() || raw.isEmpty()) return@forEach
            val payload = runCatching { Net.json.parseToJsonElement(raw) }.getOrNull() ?: return@forEach
            handleSignal(kind, payload)
        }

        // ── Server says call is done ──────────────────────────────────────────
        // An outgoing call without its id yet may postdate this poll's answer: requestCall settles it.
        if (state.status in ACTIVE_STATES && state.callId != 0 && active == null && incoming == null) {
            // Distinguish: if we were mid-connect the call was cancelled remotely.
            if (state.status == CallStatus.CONNECTED) {
                hangup("ended")
            } else {
                // Call was missed / declined / unanswered
                resetToIdle()
            }
        }
    }

    /**
     * IDLE and ENDED are left out, so finished calls are never re-ended by the poll.
     */
    private val ACTIVE_STATES = setOf(
        CallStatus.INCOMING, CallStatus.RINGING, CallStatus.CONNECTING, CallStatus.CONNECTED,
    )

    // ─────────────────────────────────────────────────────────────────────────
    // Signaling
    // ─────────────────────────────────────────────────────────────────────────

    private suspend fun handleSignal(kind: String, payload: JsonElement) {
        // Any exception, including the cancellation from a failed SDP step, is logged and that
        // signal is dropped.
        try {
            when {
                // Caller receives offer → create answer
                kind == "offer" && side == "caller" -> {
                    if (pc == null && !createPeerConnectionAndAudio()) {
                        // Can't handle audio; politely decline by hanging up
                        hangup("ended")
                        return
                    }
                    val conn = pc ?: return
                    // The remote offer has to be applied before createAnswer can produce a
                    // matching answer.
                    applyRemote(SessionDescription(
                        SessionDescription.Type.OFFER, sdp(asObjOrNull(payload))
                    ))
                    val ans = createSdp(conn, offer = false)
                    setSdp(conn, local = true, desc = ans)
                    sendSignal("answer", sdpPayload("answer", ans.description))
                }

                // Answer to our offer
                kind == "answer" && pc != null -> {
                    val desc = SessionDescription(SessionDescription.Type.ANSWER, sdp(asObjOrNull(payload)))
                    applyRemote(desc)
                }

                // Either side receives ICE candidate
                kind == "ice" -> {
                    val o = asObjOrNull(payload) ?: return
                    val conn = pc ?: return
                    val ice = IceCandidate(
                        optStr(o, "sdpMid"),
                        optInt(o, "sdpMLineIndex"),
                        optStr(o, "candidate"),
                    )
                    if (remoteSet) {
                        runCatching { conn.addIceCandidate(ice) }
                    } else {
                        synchronized(iceLock) { pendingIce.add(ice) }
                    }
                }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "signal '$kind' failed", t)
        }
    }

    /**
     * A missing object or missing sdp field yields an empty SDP string.
     */
    private fun sdp(o: JsonObject?): String = o?.let { optStr(it, "sdp") } ?: ""

    // Sets the remote description, then flushes ICE candidates queued before it.
    private suspend fun applyRemote(desc: SessionDescription) {
        val conn = pc ?: return
        runCatching { setSdp(conn, local = false, desc = desc) }
        // remoteSet becomes true even if setting the description failed, so later candidates go
        // straight to the connection.
        remoteSet = true
        // The copy and the clear happen under one lock, so each queued candidate is added exactly
        // once.
        val queued = synchronized(iceLock) { pendingIce.toList().also { pendingIce.clear() } }
        queued.forEach { runCatching { conn.addIceCandidate(it) } }
    }

    // Sends local ICE candidates and reacts to peer-connection state changes.
    private val pcObserver = object : PeerConnection.Observer {
        // Trickle ICE: each local candidate is forwarded as soon as WebRTC reports it, and a null
        // sdpMid is sent as "".
        override fun onIceCandidate(candidate: IceCandidate) {
            sendSignal("ice", buildJsonObject {
                put("candidate",       JsonPrimitive(candidate.sdp))
                put("sdpMid",          JsonPrimitive(candidate.sdpMid ?: ""))
                put("sdpMLineIndex",   JsonPrimitive(candidate.sdpMLineIndex))
            })
        }
        // These callbacks arrive on a WebRTC thread; each action is launched on appScope, which
        // runs on the main dispatcher.
        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
            when (newState) {
                PeerConnection.PeerConnectionState.CONNECTED  -> appScope.launch { onPcConnected() }
                // FAILED ends the call with "failed" while connecting or connected, whereas
                // DISCONNECTED and CLOSED end only a call that is already CONNECTED.
                PeerConnection.PeerConnectionState.FAILED -> {
                    if (state.status == CallStatus.CONNECTED || state.status == CallStatus.CONNECTING) {
                        appScope.launch { hangup("failed") }
                    }
                }
                PeerConnection.PeerConnectionState.DISCONNECTED,
                PeerConnection.PeerConnectionState.CLOSED -> {
                    if (state.status == CallStatus.CONNECTED) appScope.launch { hangup("ended") }
                }
                else -> {}
            }
        }
        override fun onSignalingChange(newState: PeerConnection.SignalingState) {}
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
        override fun onAddStream(stream: MediaStream?) {}
        override fun onRemoveStream(stream: MediaStream?) {}
        override fun onDataChannel(dc: DataChannel?) {}
        override fun onRenegotiationNeeded() {}
        override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {}
    }

    /**
     * Cancelling the watchdog stops the 35 s timeout from firing; the update leaves an already
     * CONNECTED state as it is, so a repeated event does not reset startedAtMs.
     */
    private fun onPcConnected() {
        cancelWatchdog()
        stopRing()
        val now = System.currentTimeMillis()
        update { s ->
            if (s.status == CallStatus.CONNECTED) s
            else s.copy(status = CallStatus.CONNECTED, startedAtMs = now)
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // PeerConnection creation
    // ─────────────────────────────────────────────────────────────────────────

    private fun createPeerConnectionAndAudio(): Boolean {
        // Without a factory, no connection can be made and the caller hangs up.
        val f = factory ?: return false
        return try {
            setupAudioMode()
            val servers = STUN.map { url ->
                PeerConnection.IceServer.builder(url).createIceServer()
            }
            // Unified Plan is the mode that addTrack relies on; continual gathering keeps
            // collecting candidates after network changes.
            val config = PeerConnection.RTCConfiguration(servers).apply {
                sdpSemantics        = PeerConnection.SdpSemantics.UNIFIED_PLAN
                continualGatheringPolicy =
                    PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            }
            // Every connection shares the single pcObserver.
            val conn = f.createPeerConnection(config, pcObserver) ?: return false

            // Audio track: capture mic → send to peer
            val source = f.createAudioSource(MediaConstraints())
            val track  = f.createAudioTrack("qa_audio0", source)
            // The new track starts muted if the user muted before the connection existed.
            runCatching { track.setEnabled(!state.muted) }
            runCatching { conn.addTrack(track, listOf("qa_stream0")) }

            // The ICE queue and remoteSet are reset, and the fields assigned, only after
            // everything above succeeded, so a failure leaves the previous fields unchanged.
            synchronized(iceLock) { pendingIce.clear() }
            remoteSet = false
            pc = conn
            audioSource = source
            audioTrack = track
            true
        } catch (t: Throwable) {
            Log.e(TAG, "PeerConnection creation failed", t)
            false
        }
    }

    // ── Suspending SDP helpers (a failure cancels the waiting coroutine) ──────

    private suspend fun createSdp(conn: PeerConnection, offer: Boolean): SessionDescription =
        suspendCancellableCoroutine { cont ->
            val obs = object : SdpObserver {
                override fun onCreateSuccess(desc: SessionDescription) {
                    if (cont.isActive) cont.resume(desc)
                }
                // A failure cancels the waiting coroutine, so the caller gets a
                // CancellationException; the isActive checks ignore callbacks that arrive after
                // cancellation.
                override fun onCreateFailure(err: String?)  { if (cont.isActive) cont.cancel() }
                override fun onSetSuccess()                 {}
                override fun onSetFailure(err: String?)     {}
            }
            if (offer) conn.createOffer(obs, MediaConstraints())
            else       conn.createAnswer(obs, MediaConstraints())
        }

    /**
     * Suspends until the description is set; onSetFailure cancels the coroutine in the same way as
     * createSdp.
     */
    private suspend fun setSdp(conn: PeerConnection, local: Boolean, desc: SessionDescription) =
        suspendCancellableCoroutine<Unit> { cont ->
            val obs = object : SdpObserver {
                override fun onSetSuccess()                 { if (cont.isActive) cont.resume(Unit) }
                override fun onSetFailure(err: String?)     { if (cont.isActive) cont.cancel() }
                override fun onCreateSuccess(desc: SessionDescription?) {}
                override fun onCreateFailure(err: String?)  {}
            }
            if (local) conn.setLocalDescription(obs, desc)
            else       conn.setRemoteDescription(obs, desc)
        }

    // ─────────────────────────────────────────────────────────────────────────
    // Signaling helpers
    // ─────────────────────────────────────────────────────────────────────────

    private fun sendSignal(kind: String, payload: JsonElement) {
        // Signals produced while callId is 0 are dropped, not queued.
        val id = state.callId
        if (id == 0) return
        appScope.launch {
            runCatching {
                Net.api.callSignal(buildJsonObject {
                    put("call_id", id)
                    put("kind",    kind)
                    // The payload is sent as an encoded string, which pollTick parses back with
                    // Net.json.
                    put("payload", Net.json.encodeToString(JsonElement.serializer(), payload))
                })
            }
        }
    }

    /**
     * handleSignal reads only the sdp field of this object; type is sent alongside it.
     */
    private fun sdpPayload(type: String, sdpStr: String) = buildJsonObject {
        put("type", JsonPrimitive(type))
        put("sdp",  JsonPrimitive(sdpStr))
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Teardown
    // ─────────────────────────────────────────────────────────────────────────

    private fun teardownMedia() {
        // Each field is cleared before its object is disposed, so later reads see null rather than
        // a disposed object.
        runCatching { audioTrack?.setEnabled(false) }
        val conn = pc
        pc = null
        runCatching { conn?.dispose() }
        val src = audioSource
        audioSource = null
        runCatching { src?.dispose() }
        audioTrack = null
        remoteSet = false
        synchronized(iceLock) { pendingIce.clear() }
        // The audio mode is restored last, after the connection and source are released.
        restoreAudioMode()
    }

    /**
     * Unlike hangup, this shows no ENDED screen and posts no callEnd.
     */
    private fun resetToIdle() {
        stopRing()
        cancelWatchdog()
        teardownMedia()
        side = ""
        writeState(CallState())
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Audio mode
    // ─────────────────────────────────────────────────────────────────────────

    private fun setupAudioMode() {
        // The mode and speaker setting are saved only once per active period, then switched to
        // in-communication with the speaker on.
        val am = audioManager ?: return
        if (audioModeActive) return
        runCatching {
            savedAudioMode = am.mode
            savedSpeaker   = am.isSpeakerphoneOn
            am.mode        = AudioManager.MODE_IN_COMMUNICATION
            am.isSpeakerphoneOn = true
            // The flag is set inside runCatching, so it becomes true only if every step above
            // succeeded.
            audioModeActive = true
        }
    }

    /**
     * The flag is cleared even if restoring throws, so the next setup saves fresh values.
     */
    private fun restoreAudioMode() {
        val am = audioManager ?: return
        if (!audioModeActive) return
        runCatching {
            am.isSpeakerphoneOn = savedSpeaker
            am.mode             = savedAudioMode
        }
        audioModeActive = false
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Ringing / ringback
    // ─────────────────────────────────────────────────────────────────────────

    private fun mutedPref(): Boolean {
        // Without a context, ringing counts as not muted; otherwise the call_mute flag in the user
        // preferences decides.
        val ctx = appContext ?: return false
        return ctx.getSharedPreferences("finiteqa_user", Context.MODE_PRIVATE)
            ?.getBoolean("call_mute", false) ?: false
    }

    private fun startRing() {
        // The ringJob check stops a second ring loop from starting.
        if (mutedPref() || ringJob != null) return
        val tg = runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, RING_VOLUME) }
            .getOrNull() ?: return
        toneGen = tg
        ringJob = appScope.launch {
            while (true) {
                // Standard ringback: 1 s on, 2 s off
                tg.startTone(ToneGenerator.TONE_CDMA_NETWORK_CALLWAITING, 1000)
                // A 1000 ms tone followed by a 3000 ms delay gives 1 s of sound and 2 s of silence
                // per cycle.
                delay(3000L)
            }
        }
    }

    private fun stopRing() {
        // The loop is cancelled before the generator is released, so startTone is not called on a
        // released generator.
        ringJob?.cancel()
        ringJob = null
        toneGen?.also { tg ->
            runCatching { tg.stopTone() }
            runCatching { tg.release() }
        }
        toneGen = null
    }

    /**
     * Uses its own one-shot generator on the voice-call stream, released 1200 ms after a 600 ms
     * tone.
     */
    private fun blip() {
        if (mutedPref()) return
        appScope.launch {
            val tg = runCatching { ToneGenerator(AudioManager.STREAM_VOICE_CALL, RING_VOLUME) }
                .getOrNull() ?: return@launch
            tg.startTone(ToneGenerator.TONE_CDMA_INTERCEPT, 600)
            delay(1200L)
            runCatching { tg.stopTone(); tg.release() }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Watchdogs
    // ─────────────────────────────────────────────────────────────────────────

    private fun armConnectWatchdog() {
        // Re-arming cancels any earlier timer, so only one timeout is pending at a time.
        cancelWatchdog()
        watchdogJob = appScope.launch {
            delay(CONNECT_TIMEOUT_MS)
            if (state.status == CallStatus.CONNECTING) hangup("failed")
        }
    }

    private fun cancelWatchdog() { watchdogJob?.cancel(); watchdogJob = null }

    // ─────────────────────────────────────────────────────────────────────────
    // State writer (thread-safe)
    // ─────────────────────────────────────────────────────────────────────────

    private fun writeState(s: CallState) = synchronized(lock) { state = s }

    /**
     * The block receives the current state under the lock, so read-modify-write steps from
     * different threads do not overwrite each other.
     */
    private fun update(block: (CallState) -> CallState) = synchronized(lock) {
        state = block(state)
    }

    /**
     * Created when the object is initialised, so writeState and update can use it on any thread.
     */
    private val lock = Any()
}
