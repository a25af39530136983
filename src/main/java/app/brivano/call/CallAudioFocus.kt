/*
 * Takes and releases voice-call audio focus. request() asks for exclusive transient focus with
 * speech attributes and retries with plain transient focus if refused. abandon() hands back
 * whichever request was stored last. Both methods are synchronized on the instance, so concurrent
 * calls see a consistent handle.
 */
package app.brivano.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager

// Audio focus for the whole call: transient-exclusive first, plain transient as a fallback.
// One listener instance for the whole call. Owns only the FOCUS handle.
class CallAudioFocus(private val context: Context) {
    /**
     * Looked up from the context on every access rather than cached.
     */
    private val am: AudioManager
        get() = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private var focusRequest: AudioFocusRequest? = null
    private var focusListener: AudioManager.OnAudioFocusChangeListener? = null

    @Synchronized
    fun request() {
        // Makes request() idempotent: once a handle is stored, further calls do nothing until
        // abandon() clears it, even if neither request was granted.
        if (focusRequest != null || focusListener != null) return
        // Focus changes are ignored, so losing focus mid-call triggers no action here.
        val listener =
            AudioManager.OnAudioFocusChangeListener { }
        focusListener = listener
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        // Prefer a real exclusive call lock.
        val exclusive = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
            .setAudioAttributes(attrs)
            .setOnAudioFocusChangeListener(listener)
            .setAcceptsDelayedFocusGain(false)
            .build()
        // Stored before asking, so abandon() can release it whatever the result.
        focusRequest = exclusive
        val res = am.requestAudioFocus(exclusive)
        android.util.Log.i("BrivanoCall", "callFocus exclusive result=$res")
        if (res != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // Fall back to normal transient two-way call focus when the
            // exclusive request was not granted. Still one listener; still released once.
            val transient = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attrs)
                .setOnAudioFocusChangeListener(listener)
                .build()
            focusRequest = transient
            val res2 = am.requestAudioFocus(transient)
            android.util.Log.i("BrivanoCall", "callFocus transient result=$res2")
        }
    }

    @Synchronized
    fun abandon() {
        // runCatching stops abandon() from throwing if the release fails; with no stored request,
        // nothing is sent to the manager.
        focusRequest?.let { runCatching { am.abandonAudioFocusRequest(it) } }
        focusRequest = null
        focusListener = null
        android.util.Log.i("BrivanoCall", "callFocus abandoned")
    }
}
