/*
 * Runs one voice call at a time as a state machine in a StateFlow of CallState: Idle, then
 * Outgoing or Incoming, then InCall, then back to Idle. User actions and remote ops arriving over
 * a CallSocket drive the moves between phases. Outgoing invites and incoming accepts wait for the
 * socket to open before anything is sent. An accept on either side leads to beginMedia, which
 * derives a per-call key and starts a VoiceEngine; captured frames are sealed and sent as "media"
 * ops, and received ones are opened and played. Invite sends, ring timeouts, the end banner and
 * socket reconnection each run as a separate Job on the given scope, and showEnded or resetIdle
 * tear the media and jobs down.
 */
package app.brivano.call

import android.app.Application
import android.util.Base64
import android.util.Log

import app.brivano.Friend

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import org.json.JSONObject

/**
 * Drives call signaling over a [CallSocket] and the encrypted [VoiceEngine] audio of one call
 * at a time. Work runs on the controller's scope; [state] exposes the current call.
 */
class CallController(
    private val app: Application,
    private val scope: CoroutineScope,
    private val baseUrl: () -> String,
    private val token: () -> String,
    private val myId: () -> String?,
    private val mySecret: () -> ByteArray?,
    private val friendById: (String) -> Friend?,
    private val onCallRecord: (peer: Friend, result: String, durationSec: Int, outgoing: Boolean) -> Unit,
    private val onInfo: (String) -> Unit,
    /** Called when an incoming invite starts ringing, with the caller and the call id. */
    private val onIncomingRing: (peer: Friend, callId: String) -> Unit = { _, _ -> },
    // ── events of the signaling socket (the same socket the calls use) ──
    private val onWsOpen: () -> Unit = {},
    private val onWsEvent: (JSONObject) -> Unit = {},
) {
    companion object {
        private const val TAG = "BrivanoCall"
    }

    // Holds the call state; every transition goes through copy or update, so fields such as muted
    // and speaker keep their values unless a transition resets them.
    private val _state = MutableStateFlow(CallState())
    val state: StateFlow<CallState> = _state.asStateFlow()

    // Replaced as a whole by connectSocket; each socket's callbacks feed onRemote, and code here
    // always reads this field afresh after a wait, so it uses whichever socket is current.
    private var socket: CallSocket? = null
    private var engine: VoiceEngine? = null
    // Set in beginMedia and cleared by showEnded and resetIdle; both the media send lambda and the
    // "media" receive path check it, so frames stop flowing once it is null.
    private var callKey: ByteArray? = null
    private var inviteJob: Job? = null   // sends the outgoing invite
    // Shared by both ring directions; each one re-checks phase and call id when it fires, so a
    // timer left over from an earlier call does nothing.
    private var ringJob: Job? = null     // 60s ring timeout
    private var bannerJob: Job? = null
    private var reconnectJob: Job? = null
    // Held while a call rings in either direction and released when media starts or stops; the
    // wrappers below swallow any failure, so focus problems never block signaling.
    private val ringFocus = CallAudioFocus(app)
    // Call ids whose invite was already re-sent once after an "unreachable" notice.
    private val unreachableRetried = HashSet<String>()

    /** The relay reported the callee as unreachable. On the FIRST such notice for a call the
     * invite is re-sent once over a (re)opened socket; a second notice for the same call ends it.
     * Returns true when the single retry was kicked off. */
    private fun peerRetryInvite(callId: String, peer: Friend?): Boolean {
        peer ?: return false
        // HashSet.add returns false for an id already present, so each call gets at most one
        // retry; resetIdle empties the set, so this limit lasts only for the current call.
        if (!unreachableRetried.add(callId)) return false   // already retried once
        Log.i(TAG, "unreachable: retrying invite once for $callId")
        ensureSocket()
        inviteJob?.cancel()
        inviteJob = scope.launch {
            val open = socket?.awaitOpen(8000) ?: false
            // Re-checked after the wait of up to 8 seconds, because the call may have ended or
            // changed meanwhile, and a stale job must not invite for an old call.
            if (_state.value.callId != callId || _state.value.phase != CallPhase.Outgoing) return@launch
            if (!open) return@launch   // link never came up: the first notice stands
            socket?.send("invite", peer.id, callId)
        }
        // A true result makes the unreachable handler return early, so the ring and its 60-second
        // timer keep running.
        return true
    }

    private fun holdRingFocus() { runCatching { ringFocus.request() } }
    private fun releaseRingFocus() { runCatching { ringFocus.abandon() } }

    /** Whether the signaling socket is currently open. */
    fun isSocketOpen(): Boolean = socket?.isOpen == true

    /** Open the signaling socket if needed and keep it alive: once called, a reconnect loop
     * rebuilds the socket after any disconnect with a short exponential backoff. */
    fun ensureSocket() {
        // A blank token opens nothing and starts no reconnect loop.
        val t = token(); if (t.isBlank()) return
        val s = socket
        // An open or connecting socket is kept; only the loop is ensured, and that is a no-op if
        // the loop is already active.
        if (s != null && s.isOpen) { startReconnectLoop(); return }
        if (s != null && s.isConnecting) { startReconnectLoop(); return }
        connectSocket(t)
        startReconnectLoop()
    }

    private fun connectSocket(t: String = token()) {
        if (t.isBlank()) return
        // The previous socket is closed before it is replaced, so this controller keeps at most
        // one connection.
        socket?.close()
        // Ops are posted to Main, so onRemote runs on the same thread as the user actions that
        // touch state and jobs. The close callback only logs, so a dropped link leaves any ongoing
        // call alone and recovery is left to the reconnect loop.
        socket = CallSocket(
            baseUrl(), t,
            { op, from, callId, body ->
                scope.launch(Dispatchers.Main) { onRemote(op, from, callId, body) }
            },
            // don't kill an active call merely because the signalling socket dropped
            { Log.w(TAG, "socket closed; will retry") },
            { scope.launch { onWsOpen() } },
            { ev -> scope.launch { onWsEvent(ev) } },
        ).also { it.connect() }
    }

    /** Periodically checks the socket and reconnects it while a token is present. Backoff starts
     * at 2s and doubles up to a 30s cap after failed attempts. Runs until the scope is cancelled
     * or [dispose] is called. */
    private fun startReconnectLoop() {
        // Only one loop runs at a time; dispose nulls reconnectJob, so a later ensureSocket can
        // start a fresh one.
        if (reconnectJob?.isActive == true) return
        reconnectJob = scope.launch {
            var backoff = 2_000L
            while (isActive) {
                delay(backoff)
                if (token().isBlank()) continue
                val s = socket
                if (s?.isOpen == true) { backoff = 2_000L; continue }   // healthy — recheck calmly
                if (s?.isConnecting == true) continue                    // handshake in flight
                Log.i(TAG, "reconnecting call ws")
                connectSocket()
                val ok = socket?.awaitOpen(8_000) ?: false
                // Successive waits while reconnects keep failing are 2, 4, 8, 16, then 30 seconds,
                // because 16×2=32 is capped at 30. One successful open, or finding the socket
                // healthy, resets the wait to 2 seconds.
                backoff = if (ok) 2_000L else (backoff * 2).coerceAtMost(30_000L)
            }
        }
    }

    // ---- outgoing ----

    fun startOutgoing(peer: Friend) {
        // Only one call at a time; the user gets a notice and the state is left untouched.
        if (_state.value.phase != CallPhase.Idle) { onInfo("已在通话中"); return }
        // Without the peer's public key, beginMedia could not derive a session key, so the call is
        // refused before anything is sent.
        if (peer.publicKeyB64.isNullOrBlank()) { onInfo("对方还没有加密公钥"); return }
        ensureSocket()
        // This random id tags every signaling and media op of the call and is also an input to the
        // key derivation.
        val callId = UUID.randomUUID().toString()
        _state.update {
            it.copy(phase = CallPhase.Outgoing, callId = callId, peer = peer,
                muted = false, speaker = false, connectedAt = 0, endedBanner = null, isOutgoing = true)
        }
        holdRingFocus()
        inviteJob?.cancel()
        inviteJob = scope.launch {
            // wait for the signalling socket to be open before inviting, so the invite isn't
            // dropped during the connect race
            val up = socket?.awaitOpen(10_000) ?: false
            // Re-checked after the wait of up to 10 seconds, because the user may have hung up or
            // the state may have moved on.
            if (_state.value.callId != callId || _state.value.phase != CallPhase.Outgoing) return@launch
            if (!up) { onInfo("通话通道未连上，请检查网络后重试"); resetIdle(); return@launch }
            // A null socket counts as a failed send, just as a false result does.
            val sent = socket?.send("invite", peer.id, callId) == true
            if (!sent) { onInfo("呼叫发送失败，请稍后重试"); resetIdle(); return@launch }
            // start the ring timeout only once the invite is actually out
            ringJob?.cancel()
            ringJob = scope.launch {
                delay(60_000)
                // The 60 seconds count from when the invite went out. On expiry cancelOutgoing
                // sends hangup and records the call as canceled.
                if (_state.value.phase == CallPhase.Outgoing && _state.value.callId == callId) cancelOutgoing(missed = false)
            }
        }
    }

    // ---- incoming ----

    fun acceptIncoming() {
        val s = _state.value
        // Acts only while ringing; peer and call id are taken from this snapshot.
        if (s.phase != CallPhase.Incoming) return
        val peer = s.peer ?: return
        // Answer over an open signalling socket: if it isn't open, repair it and wait for the
        // handshake before sending; if it still won't come up, tell the user and keep ringing.
        scope.launch {
            if (socket?.isOpen != true) {
                ensureSocket()
                if (socket?.awaitOpen(8000) != true) {
                    onInfo("通话通道未连上，请稍后重试")
                    return@launch
                }
            }
            // Re-checked because the caller may have hung up, or the ring may have timed out,
            // during the socket wait; in that case no accept is sent.
            if (_state.value.callId != s.callId || _state.value.phase != CallPhase.Incoming) return@launch
            // beginMedia moves the phase to InCall, or keeps it ringing when a key is missing; the
            // accept goes out only once media has begun. On the caller's side the "accept" op in
            // onRemote then does the same.
            beginMedia(peer, s.callId)
            if (_state.value.phase == CallPhase.InCall) socket?.send("accept", peer.id, s.callId)
        }
    }

    fun rejectIncoming() {
        val s = _state.value
        if (s.phase != CallPhase.Incoming) return
        val peer = s.peer ?: return
        socket?.send("reject", peer.id, s.callId)
        // A rejected incoming call is recorded as missed with zero duration.
        onCallRecord(peer, "missed", 0, false)
        resetIdle()
    }

    // ---- common ----

    fun hangup() {
        val s = _state.value
        val peer = s.peer
        val callId = s.callId
        when (s.phase) {
            CallPhase.Outgoing -> {
                inviteJob?.cancel()
                if (peer != null) { socket?.send("hangup", peer.id, callId); onCallRecord(peer, "canceled", 0, true) }
                resetIdle()
            }
            CallPhase.InCall -> {
                // Duration in whole seconds since connectedAt, which is 0 when the call never
                // connected. For example, 10 999 ms elapsed gives 10, because integer division
                // truncates.
                val dur = if (s.connectedAt > 0) ((System.currentTimeMillis() - s.connectedAt) / 1000).toInt() else 0
                if (peer != null) { socket?.send("hangup", peer.id, callId); onCallRecord(peer, "completed", dur, s.isOutgoing) }
                // Unlike resetIdle, this leaves a timed end banner that carries the duration.
                showEnded(dur)
            }
            // Hanging up while ringing is the same as rejecting.
            CallPhase.Incoming -> rejectIncoming()
            CallPhase.Idle -> {}
        }
    }

    fun setMuted(v: Boolean) { engine?.setMuted(v); _state.update { it.copy(muted = v) } }
    // The stored flag is what beginMedia passes to engine.start, so a speaker choice made before
    // connecting is applied then.
    fun setSpeaker(v: Boolean) { engine?.setSpeaker(v); _state.update { it.copy(speaker = v) } }
    fun clearBanner() { _state.update { it.copy(endedBanner = null) } }

    fun dispose() {
        // Every job is cancelled, including the reconnect loop, and the socket is closed; a later
        // ensureSocket can rebuild both because reconnectJob is null.
        inviteJob?.cancel(); ringJob?.cancel(); bannerJob?.cancel()
        reconnectJob?.cancel(); reconnectJob = null
        stopMedia(); socket?.close(); socket = null; resetIdle()
    }

    // ---- internals ----

    private fun cancelOutgoing(missed: Boolean) {
        val s = _state.value
        // With no peer, the remote side cannot be told anything, so the call only resets.
        val peer = s.peer ?: run { resetIdle(); return }
        socket?.send("hangup", peer.id, s.callId)
        onCallRecord(peer, "canceled", 0, true)
        resetIdle()
    }

    private fun onRemote(op: String, from: String, callId: String, body: String) {
        // All remote ops are ignored while no local id is available.
        myId() ?: return
        when (op) {
            "invite" -> {
                val cur = _state.value
                if (cur.phase != CallPhase.Idle) {
                    // a second invite under the SAME call id is a redelivery, not a new caller,
                    // so don't tell the caller we're busy
                    if (cur.callId == callId) return
                    // A real second caller gets "busy" and the current call is left as it is.
                    socket?.send("busy", from, callId); return
                }
                val peer = friendById(from) ?: run {
                    // The invite arrived before the caller is in the local friend list: ring with a
                    // placeholder instead of dropping the call.
                    Log.w(TAG, "invite from friend not in local list yet $from; showing placeholder")
                    // A placeholder Friend is built from the sender id; it is not added anywhere
                    // and lasts only in this call's state.
                    Friend(from, "好友", null)
                }
                // keep the signalling link up for the whole ring so `accept` can go out
                ensureSocket()
                holdRingFocus()
                _state.update {
                    it.copy(phase = CallPhase.Incoming, callId = callId, peer = peer,
                        muted = false, speaker = false, connectedAt = 0, endedBanner = null, isOutgoing = false)
                }
                ringJob?.cancel()
                ringJob = scope.launch {
                    delay(60_000)
                    // Fires only if this call is still ringing after 60 seconds; it sends a hangup
                    // to the caller, records a missed call, and resets.
                    if (_state.value.phase == CallPhase.Incoming && _state.value.callId == callId) {
                        // timed out — tell the caller it was a miss rather than leaving them hanging
                        _state.value.peer?.let { socket?.send("hangup", it.id, callId); onCallRecord(it, "missed", 0, false) }
                        resetIdle()
                    }
                }
                // Called after the state is already Incoming, so a listener sees the ringing call.
                onIncomingRing(peer, callId)
            }
            "accept" -> {
                val s = _state.value
                if (s.phase != CallPhase.Outgoing || s.callId != callId) return
                // An accept is ignored unless it matches the call being placed and comes from the
                // peer that was called.
                if (s.peer?.id != from) return
                // Cancels the outgoing ring timer now that the call is answered.
                ringJob?.cancel()
                beginMedia(s.peer!!, callId)
                // Media could not begin (a key is missing): hang up rather than stay ringing.
                if (_state.value.phase != CallPhase.InCall) cancelOutgoing(missed = false)
            }
            // reject / busy / unreachable all end an outgoing ring. reject and busy are recorded
            // and shown to the user; unreachable first gets one invite retry and then ends the
            // ring without a record or message.
            "reject", "busy", "unreachable" -> {
                val s = _state.value
                if (s.phase == CallPhase.Outgoing && s.callId == callId) {
                    // For the first notice, the retry starts and the handler returns. For the
                    // second notice, add fails, the retry returns false, and the ring ends here.
                    if (op == "unreachable" && peerRetryInvite(callId, s.peer)) return
                    inviteJob?.cancel(); ringJob?.cancel()
                    s.peer?.let {
                        if (op != "unreachable") onCallRecord(it, "canceled", 0, true)
                    }
                    resetIdle()
                    if (op != "unreachable") onInfo(if (op == "busy") "对方忙线" else "对方已拒绝")
                } else if (s.phase == CallPhase.Incoming && s.callId == callId && op == "unreachable") {
                    // the caller's side is gone while we ring: stop ringing
                    resetIdle()
                }
            }
            "hangup" -> {
                val s = _state.value
                // A hangup for any other call id is ignored, so a late hangup cannot end a newer
                // call.
                if (s.callId != callId) return
                when (s.phase) {
                    // caller cancelled while ringing
                    CallPhase.Incoming -> { s.peer?.let { onCallRecord(it, "missed", 0, false) }; resetIdle() }
                    CallPhase.Outgoing -> { inviteJob?.cancel(); s.peer?.let { onCallRecord(it, "canceled", 0, true) }; resetIdle() }
                    CallPhase.InCall -> {
                        val dur = if (s.connectedAt > 0) ((System.currentTimeMillis() - s.connectedAt) / 1000).toInt() else 0
                        s.peer?.let { onCallRecord(it, "completed", dur, s.isOutgoing) }
                        showEnded(dur)
                    }
                    CallPhase.Idle -> {}
                }
            }
            "media" -> {
                val s = _state.value
                // Frames count only in InCall for the current id and while a key exists.
                if (s.phase != CallPhase.InCall || s.callId != callId) return
                val key = callKey ?: return
                // A frame that fails to open, or fails during pushRemote, is dropped without
                // ending the call.
                runCatching {
                    val pcm = CallCrypto.open(key, callId, body)
                    engine?.pushRemote(pcm)
                }.onFailure { /* tampered/garbled frame — drop silently */ }
            }
        }
    }

    private fun beginMedia(peer: Friend, callId: String) {
        // The local secret and the peer key are both required; if either is missing the user is
        // told and the phase stays as it was.
        val sk = mySecret() ?: run { onInfo("本地密钥不可用"); return }
        val pkB64 = peer.publicKeyB64 ?: run { onInfo("对方还没有加密公钥"); return }
        val theirPk = Base64.decode(pkB64, Base64.NO_WRAP)
        // The key comes from the local secret, the peer's decoded public key and the call id.
        callKey = CallCrypto.sessionKey(sk, theirPk, callId)
        // Any leftover engine is stopped before a new one is created, so only one captures audio.
        engine?.stop()
        engine = null
        // Each captured frame is sealed with its sequence number and sent on the current socket; a
        // frame whose sealing fails is skipped.
        engine = VoiceEngine(app) { seq, pcm ->
            val key = callKey ?: return@VoiceEngine
            // seal each captured frame with the session key before sending it
            runCatching { CallCrypto.seal(key, callId, seq, pcm) }
                .onSuccess { socket?.send("media", peer.id, callId, it) }
        }
        // The engine starts with the speaker and mute flags already stored in state.
        engine!!.setMuted(_state.value.muted)
        engine!!.start(_state.value.speaker)
        releaseRingFocus()   // the ring focus is done; the engine now owns the audio session
        val fx = engine!!.fxStatus
        val note = buildString {
            append("降噪").append(if (fx.noiseSuppressor) "开" else "不可用")
            append(" · 回声消除").append(if (fx.echoCanceler) "开" else "不可用")
            append(" · 增益").append(if (fx.autoGain) "开" else "不可用")
            // This hint is added only when at least one audio effect is unavailable.
            if (!(fx.noiseSuppressor && fx.echoCanceler && fx.autoGain)) append("（设备不支持的项已跳过，仍可通话）")
        }
        // connectedAt set here is the zero point for the durations computed in hangup and in the
        // remote "hangup" op.
        _state.update { it.copy(phase = CallPhase.InCall, callId = callId, peer = peer,
            connectedAt = System.currentTimeMillis(), fxNote = note) }
    }

    private fun showEnded(dur: Int) {
        // Media and key are torn down before the phase becomes Idle, so no later frame is sealed
        // or opened.
        stopMedia(); callKey = null
        _state.update { it.copy(phase = CallPhase.Idle, callId = "", peer = null,
            connectedAt = 0, endedBanner = "通话已结束", endedDurationSec = dur, fxNote = null) }
        bannerJob?.cancel()
        // A newer showEnded cancels the earlier timer, so an old timer cannot clear a newer banner
        // after 4 seconds.
        bannerJob = scope.launch { delay(4000); _state.update { s -> s.copy(endedBanner = null) } }
    }

    // Also releases the ring focus, which covers ringing calls that end through resetIdle.
    private fun stopMedia() { engine?.stop(); engine = null; releaseRingFocus() }

    private fun resetIdle() {
        inviteJob?.cancel(); ringJob?.cancel()
        stopMedia(); callKey = null
        // Forgets unreachable retries, so the next call starts with one retry available.
        unreachableRetried.clear()
        // State returns to defaults but keeps the end banner and its duration, so a banner from
        // showEnded survives until its own timer clears it.
        _state.update { CallState(endedBanner = it.endedBanner, endedDurationSec = it.endedDurationSec) }
    }
}
