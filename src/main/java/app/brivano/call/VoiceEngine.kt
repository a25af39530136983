/*
 * Runs the audio side of a voice call. start takes audio focus, switches the device to
 * communication mode, and opens a 16 kHz mono 16-bit recorder and player. It then spawns a daemon
 * thread that regroups microphone reads into fixed 640-byte frames and passes each to onSend with
 * a rising sequence number. Remote PCM goes the other way through pushRemote straight into the
 * player. The running flag is shared by the caller and the capture thread: it blocks a second
 * start and ends the loop, and stop undoes each step of start.
 */
package app.brivano.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.PowerManager
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * 通话语音引擎：
 * 采集 MIC → 逐帧（640B）回调 onSend；远端 PCM → 播放。
 */
class VoiceEngine(
    private val context: Context,
    private val onSend: (seq: Int, pcm: ByteArray) -> Unit
) {
    /**
     * Set by start and cleared by stop; the capture loop polls it, so clearing it is how the
     * thread is told to exit.
     */
    private val running = AtomicBoolean(false)
    /**
     * Read by the capture thread once per completed frame, so toggling takes effect on the next
     * frame without a restart.
     */
    private val muted = AtomicBoolean(false)
    /**
     * getAndIncrement yields 0, 1, 2 and so on; stop leaves it as is, so a later start continues
     * the count.
     */
    private val seq = AtomicInteger(0)
    private var record: AudioRecord? = null
    private var track: AudioTrack? = null
    private var captureThread: Thread? = null
    private var ns: NoiseSuppressor? = null
    private var aec: AcousticEchoCanceler? = null
    private var agc: AutomaticGainControl? = null
    private var focusRequest: AudioFocusRequest? = null
    private var focusListener: AudioManager.OnAudioFocusChangeListener? = null
    private var proximityLock: PowerManager.WakeLock? = null

    /**
     * Reflects which effects enableFx actually attached during the last start; all false until
     * then.
     */
    var fxStatus: FxStatus = FxStatus(false, false, false)
        private set

    data class FxStatus(val noiseSuppressor: Boolean, val echoCanceler: Boolean, val autoGain: Boolean)

    fun start(speakerphone: Boolean) {
        /**
         * Only the caller that flips false to true proceeds; a repeated start while running
         * returns without touching audio.
         */
        if (!running.compareAndSet(false, true)) return
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        requestAudioFocus(am)
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        am.isSpeakerphoneOn = speakerphone
        /**
         * The proximity lock is held only when the earpiece is used; on speakerphone it is
         * released.
         */
        updateProximity(earpiece = !speakerphone)

        /**
         * The recorder buffer is at least four frames (2560 bytes), or the device minimum if that
         * is larger.
         */
        val minRec = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val rec = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            maxOf(minRec, FRAME_BYTES * 4)
        )
        record = rec
        /**
         * Effects bind to the recorder's session id, so they act on captured microphone audio.
         */
        enableFx(rec.audioSessionId)

        val minPlay = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(SAMPLE_RATE)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(maxOf(minPlay, FRAME_BYTES * 4))
            .setTransferMode(AudioTrack.MODE_STREAM).build()
        /**
         * Both streams are started before the capture thread exists, so its first read finds the
         * recorder running.
         */
        track!!.play()
        rec.startRecording()

        captureThread = thread(name = "brivano-call-capture", isDaemon = true) {
            // pending collects bytes across reads, and fill counts how many of its 640 bytes are
            // used. For example, two reads of 400 bytes give fill 400, then 240 more complete a
            // frame, and the remaining 160 start the next frame.
            val pending = ByteArray(FRAME_BYTES)
            var fill = 0
            val buf = ByteArray(FRAME_BYTES) // 读入的数据攒满一帧再发
            while (running.get()) {
                val n = rec.read(buf, 0, buf.size)
                // Zero or error results are skipped, and the loop reads again while running stays
                // true.
                if (n <= 0) continue
                var off = 0
                while (off < n) {
                    // take never exceeds the space left in pending or the unread part of buf.
                    val take = minOf(FRAME_BYTES - fill, n - off)
                    System.arraycopy(buf, off, pending, fill, take)
                    fill += take; off += take
                    if (fill == FRAME_BYTES) {
                        // Muted frames go out as 640 zero bytes, keeping sequence and timing
                        // intact. Unmuted frames are copied because pending is reused for the next
                        // frame.
                        val frame = if (muted.get()) ByteArray(FRAME_BYTES) else pending.copyOf()
                        val s = seq.getAndIncrement()
                        // A throwing callback is swallowed, so one failed send does not end the
                        // capture thread.
                        runCatching { onSend(s, frame) }
                        fill = 0
                    }
                }
            }
        }
    }

    /**
     * Exclusive transient focus is asked for first, with plain transient focus as the fallback.
     * The request issued last is kept, so abandonAudioFocus releases the same one.
     */
    private fun requestAudioFocus(am: AudioManager) {
        // 焦点变化不做处理
        val listener = AudioManager.OnAudioFocusChangeListener { }
        focusListener = listener
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
            .setAudioAttributes(attrs)
            .setOnAudioFocusChangeListener(listener)
            .setAcceptsDelayedFocusGain(false)
            .build()
        focusRequest = request
        val result = am.requestAudioFocus(request)
        Log.i(TAG, "audioFocus exclusive result=$result")
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            val fallback = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attrs)
                .setOnAudioFocusChangeListener(listener)
                .build()
            focusRequest = fallback
            Log.i(TAG, "audioFocus transient result=${am.requestAudioFocus(fallback)}")
        }
    }

    private fun abandonAudioFocus(am: AudioManager) {
        focusRequest?.let { runCatching { am.abandonAudioFocusRequest(it) } }
        focusRequest = null
        focusListener = null
    }

    /**
     * The isHeld check avoids acquiring twice; devices without a proximity wake lock only log and
     * carry on.
     */
    private fun updateProximity(earpiece: Boolean) {
        if (!earpiece) {
            releaseProximity()
            return
        }
        if (proximityLock?.isHeld == true) return
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        if (!pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            Log.w(TAG, "proximity screen-off wake lock unsupported")
            return
        }
        val lock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "brivano:call-proximity")
        // Not reference-counted, so a single release frees it.
        lock.setReferenceCounted(false)
        runCatching {
            // The timeout is 60*60*1000 = 3,600,000 ms, one hour, after which the system drops the
            // lock itself.
            lock.acquire(60 * 60 * 1000L)
            proximityLock = lock
            Log.i(TAG, "proximity lock acquired")
        }.onFailure {
            Log.w(TAG, "proximity lock failed: ${it.message}")
            // On failure proximityLock stays unset, so releaseProximity later finds nothing to
            // release.
            runCatching { lock.release() }
        }
    }

    private fun releaseProximity() {
        val lock = proximityLock ?: return
        // Cleared before release, so repeated calls from setSpeaker and stop do nothing.
        proximityLock = null
        runCatching { if (lock.isHeld) lock.release() }
        Log.i(TAG, "proximity lock released")
    }

    /**
     * Each effect is created only if the platform reports it available; a null from create leaves
     * that flag false.
     */
    private fun enableFx(sessionId: Int) {
        var nsEnabled = false
        var aecEnabled = false
        var agcEnabled = false
        if (NoiseSuppressor.isAvailable()) {
            ns = NoiseSuppressor.create(sessionId)?.also { it.enabled = true; nsEnabled = true }
        }
        if (AcousticEchoCanceler.isAvailable()) {
            aec = AcousticEchoCanceler.create(sessionId)?.also { it.enabled = true; aecEnabled = true }
        }
        if (AutomaticGainControl.isAvailable()) {
            agc = AutomaticGainControl.create(sessionId)?.also { it.enabled = true; agcEnabled = true }
        }
        fxStatus = FxStatus(nsEnabled, aecEnabled, agcEnabled)
    }

    fun setMuted(value: Boolean) { muted.set(value) }

    /**
     * Routing changes immediately, but the proximity lock follows only while running, so a call
     * before start holds no lock.
     */
    fun setSpeaker(value: Boolean) {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        am.isSpeakerphoneOn = value
        if (running.get()) updateProximity(earpiece = !value)
    }

    /**
     * Does nothing before start or after stop, when track is null; the stream-mode write can block
     * the caller while the player buffer is full.
     */
    fun pushRemote(pcm: ByteArray) {
        val t = track ?: return
        if (pcm.isNotEmpty()) t.write(pcm, 0, pcm.size)
    }

    /**
     * running is cleared and the capture thread gets up to 500 ms to leave its read before the
     * recorder it uses is stopped and released.
     */
    fun stop() {
        running.set(false)
        captureThread?.join(500)
        captureThread = null
        runCatching { record?.stop() }; runCatching { record?.release() }; record = null
        runCatching { track?.stop() }; runCatching { track?.release() }; track = null
        ns?.release(); ns = null
        aec?.release(); aec = null
        agc?.release(); agc = null
        releaseProximity()
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        abandonAudioFocus(am)
        // Speaker routing and normal mode are restored last, after focus is given up.
        am.isSpeakerphoneOn = false
        am.mode = AudioManager.MODE_NORMAL
    }

    companion object {
        /**
         * At 16000 samples per second, 320 samples last 0.02 s and, at 2 bytes per 16-bit sample,
         * fill 640 bytes.
         */
        const val SAMPLE_RATE = 16000
        const val FRAME_SAMPLES = 320                 // 20 ms
        const val FRAME_BYTES = FRAME_SAMPLES * 2     // 640 B
        private const val TAG = "BrivanoCall"
    }
}
