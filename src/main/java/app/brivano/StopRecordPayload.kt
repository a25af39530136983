/*
 * Reads a finished voice recording, deletes its file and sends it as a version-1 voice payload;
 * every failure is handed to model.fail rather than thrown.
 */
package app.brivano

import android.util.Base64
import java.io.File
import org.json.JSONObject

suspend fun stopRecordPayload(model: BrivanoModel, file: File?, started: Long) {
    try {
        if (file == null) throw IllegalStateException(model.tr(R.string.err_no_recording))
        val bytes = file.readBytes()
        file.delete()
        // The limit is on raw bytes, 4 * 1024 * 1024 = 4,194,304; the base64 text that is sent is
        // about a third larger.
        if (bytes.size > 4 * 1024 * 1024) throw IllegalStateException(model.tr(R.string.err_voice_too_long))
        model.sendBytes(
            model.packPayload(
                JSONObject()
                    .put("v", 1)
                    .put("kind", "voice")
                    .put("name", "voice.m4a")
                    .put("mime", "audio/mp4")
                    .put("ms", (System.currentTimeMillis() - started).toInt())
                    .put("data", Base64.encodeToString(bytes, Base64.NO_WRAP))
            )
        )
    } catch (e: Exception) {
        model.fail(e)
    }
}
