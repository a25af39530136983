/*
 * Turns raw PCM audio into a Base64 call-message body and back. seal() deflates the audio,
 * encrypts it through BrivanoBox and Base64-encodes it, and open() reverses those steps. Both
 * sides need the key from sessionKey() and the same callId.
 */
package app.brivano.call

import android.util.Base64
import app.brivano.crypto.BrivanoBox
import java.io.ByteArrayOutputStream
import java.util.zip.Deflater
import java.util.zip.Inflater

// Call-frame crypto + compression (Base64 and packet compression) in one place.
object CallCrypto {
    // Derives the per-call key from our OWN secret key and the PEER's public key.
    fun sessionKey(mySecret: ByteArray, theirPublic: ByteArray, callId: String): ByteArray {
        // The Diffie-Hellman style shared secret is passed with callId to callKey to produce this
        // call's key.
        val shared = BrivanoBox.sharedSecret(mySecret, theirPublic)
        return BrivanoBox.callKey(shared, callId)
    }

    // PCM audio frames are deflated at the fastest level before sealing.
    private const val LEVEL = Deflater.BEST_SPEED

    fun compress(pcm: ByteArray): ByteArray {
        val d = Deflater(LEVEL)
        d.setInput(pcm)
        d.finish()
        // The scratch buffer holds the whole input plus 64 bytes, so a frame usually drains in one
        // deflate pass.
        val buf = ByteArray(pcm.size + 64)
        val out = ByteArrayOutputStream(pcm.size / 2 + 32)
        while (!d.finished()) {
            val n = d.deflate(buf)
            if (n > 0) out.write(buf, 0, n)
        }
        d.end()
        return out.toByteArray()
    }

    // Decompress is bounded -- a hostile/corrupt frame must not blow up memory.
    fun decompress(data: ByteArray, max: Int = 64 * 1024): ByteArray {
        val inf = Inflater()
        inf.setInput(data)
        val buf = ByteArray(4096)
        val out = ByteArrayOutputStream(data.size * 2)
        try {
            while (!inf.finished()) {
                val n = inf.inflate(buf)
                if (n > 0) {
                    out.write(buf, 0, n)
                    // With max 65536 and 4096-byte chunks, this throws IllegalStateException once
                    // output passes 64 KiB, after buffering at most one extra chunk.
                    check(out.size() <= max) { "call frame too large" }
                } else if (inf.needsInput()) break
            }
        } finally {
            inf.end()
        }
        return out.toByteArray()
    }

    // Seal: compress PCM -> sealCallFrame -> Base64 string (goes into the call message body).
    fun seal(key: ByteArray, callId: String, seq: Int, pcm: ByteArray): String =
        Base64.encodeToString(
            BrivanoBox.sealCallFrame(key, callId, seq, compress(pcm)), Base64.NO_WRAP
        )

    // Open: Base64 -> openCallFrame -> decompress -> PCM.
    fun open(key: ByteArray, callId: String, bodyB64: String): ByteArray {
        val frame = Base64.decode(bodyB64, Base64.NO_WRAP)
        // The sequence number returned with the payload is discarded.
        val (_, packed) = BrivanoBox.openCallFrame(key, callId, frame)
        return decompress(packed)
    }
}
