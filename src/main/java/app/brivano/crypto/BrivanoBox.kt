/*
 * Encrypts messages and call frames between two parties. X25519 agreement between one party's
 * secret and the other's public key feeds HKDF-SHA256, which yields an AES-GCM key. seal and
 * openFor rebuild the same key and the same associated data, so a change to any bound field makes
 * decryption fail. Call traffic uses its own HKDF key for each call id, and each frame carries a
 * sequence number and a random nonce. The only shared state is the SecureRandom.
 */
package app.brivano.crypto

import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.modes.GCMBlockCipher
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.bouncycastle.crypto.InvalidCipherTextException

object BrivanoBox {
    private val random = SecureRandom()

    /**
     * These 32 random bytes serve as the X25519 private key, read from offset 0 by publicKey and
     * sharedSecret.
     */
    fun generateSecret(): ByteArray = ByteArray(32).also(random::nextBytes)

    fun publicKey(secret: ByteArray): ByteArray {
        require(secret.size == 32) { "secret must be 32 bytes" }
        return X25519PrivateKeyParameters(secret, 0).generatePublicKey().encoded
    }

    /**
     * Both directions give the same 32 bytes: the sender's secret with the recipient's public key
     * equals the recipient's secret with the sender's public key.
     */
    fun sharedSecret(mySecret: ByteArray, theirPublic: ByteArray): ByteArray {
        val agreement = X25519Agreement()
        agreement.init(X25519PrivateKeyParameters(mySecret, 0))
        val shared = ByteArray(agreement.agreementSize)
        agreement.calculateAgreement(X25519PublicKeyParameters(theirPublic, 0), shared, 0)
        return shared
    }

    /**
     * The info holds both public keys in sender-then-recipient order, so callers must pass them in
     * the same roles on both sides or the keys will differ.
     */
    fun messageKey(shared: ByteArray, senderPub: ByteArray, recipientPub: ByteArray): ByteArray {
        val info = "brivano-msg-v1".encodeToByteArray() + senderPub + recipientPub
        return HKDFBytesGenerator(SHA256Digest()).run {
            init(HKDFParameters(shared, "brivano-hkdf-v1".encodeToByteArray(), info))
            ByteArray(32).also { generateBytes(it, 0, it.size) }
        }
    }

    /**
     * Layout is the label, three 16-byte UUIDs, both public keys and a 4-byte TTL; with 32-byte
     * keys that is 10+48+64+4 = 126 bytes.
     */
    fun associatedData(
        messageId: String,
        senderId: String,
        recipientId: String,
        senderPub: ByteArray,
        recipientPub: ByteArray,
        ttl: Int,
    ): ByteArray {
        val out = ByteArrayOutputStream()
        out.write("brivano-v1".encodeToByteArray())
        out.write(uuidBytes(messageId))
        out.write(uuidBytes(senderId))
        out.write(uuidBytes(recipientId))
        out.write(senderPub)
        out.write(recipientPub)
        // Big-endian order, so a ttl of 300 (0x12C) is written as 00 00 01 2C.
        out.write(byteArrayOf((ttl ushr 24).toByte(), (ttl ushr 16).toByte(), (ttl ushr 8).toByte(), ttl.toByte()))
        return out.toByteArray()
    }

    fun seal(
        senderSecret: ByteArray,
        recipientPub: ByteArray,
        messageId: String,
        senderId: String,
        recipientId: String,
        ttl: Int,
        plaintext: ByteArray,
        nonce: ByteArray? = null,
    ): Sealed {
        // The message key depends only on the two key pairs, so every message between the same
        // pair uses one key and needs a distinct nonce.
        val realNonce = nonce ?: ByteArray(12).also(random::nextBytes)
        require(realNonce.size == 12) { "nonce must be 12 bytes" }
        val senderPub = publicKey(senderSecret)
        val shared = sharedSecret(senderSecret, recipientPub)
        val key = messageKey(shared, senderPub, recipientPub)
        val aad = associatedData(messageId, senderId, recipientId, senderPub, recipientPub, ttl)
        val body = gcm(encrypt = true, key, realNonce, plaintext, aad)
        // Leading version byte followed by the GCM output
        val ciphertext = ByteArray(body.size + 1)
        // openFor rejects any first byte other than 1 and strips it before GCM sees the data.
        ciphertext[0] = 1
        body.copyInto(ciphertext, 1)
        return Sealed(realNonce, ciphertext)
    }

    fun openFor(
        mySecret: ByteArray,
        senderPub: ByteArray,
        recipientPub: ByteArray,
        messageId: String,
        senderId: String,
        recipientId: String,
        ttl: Int,
        nonce: ByteArray,
        ciphertext: ByteArray,
    ): ByteArray {
        check(ciphertext.isNotEmpty() && ciphertext[0] == 1.toByte()) { "bad ciphertext version" }
        require(nonce.size == 12) { "nonce must be 12 bytes" }
        // Either side can open the message: agree with the other party's public key
        val mine = publicKey(mySecret)
        val theirPublic = if (mine.contentEquals(senderPub)) recipientPub else senderPub
        val shared = sharedSecret(mySecret, theirPublic)
        val key = messageKey(shared, senderPub, recipientPub)
        val aad = associatedData(messageId, senderId, recipientId, senderPub, recipientPub, ttl)
        return gcm(encrypt = false, key, nonce, ciphertext.copyOfRange(1, ciphertext.size), aad)
    }

    /**
     * The key is fixed for a given shared secret and callId, so every frame of the call uses it
     * with a fresh random nonce.
     */
    fun callKey(shared: ByteArray, callId: String): ByteArray {
        val info = "brivano-call-v1".encodeToByteArray() + uuidBytes(callId)
        return HKDFBytesGenerator(SHA256Digest()).run {
            init(HKDFParameters(shared, "brivano-call-hkdf-v1".encodeToByteArray(), info))
            ByteArray(32).also { generateBytes(it, 0, it.size) }
        }
    }

    /**
     * Output length is the 17-byte header plus the plaintext plus the 16-byte GCM tag.
     */
    fun sealCallFrame(key: ByteArray, callId: String, seq: Int, plaintext: ByteArray): ByteArray {
        val nonce = ByteArray(12).also(random::nextBytes)
        val aad = callFrameAad(callId, seq)
        val ct = gcm(encrypt = true, key, nonce, plaintext, aad)
        // Layout: version(1) | seq(4, big-endian) | nonce(12) | ciphertext
        val out = ByteArray(1 + 4 + 12 + ct.size)
        out[0] = 1
        out[1] = (seq ushr 24).toByte()
        out[2] = (seq ushr 16).toByte()
        out[3] = (seq ushr 8).toByte()
        out[4] = seq.toByte()
        nonce.copyInto(out, 5)
        ct.copyInto(out, 17)
        return out
    }

    fun openCallFrame(key: ByteArray, callId: String, packet: ByteArray): Pair<Int, ByteArray> {
        // 18 is the 17-byte header plus at least one byte.
        check(packet.size >= 18 && packet[0] == 1.toByte()) { "bad call frame" }
        // Masking each byte with 0xff undoes sign extension, so bytes 00 00 01 00 decode to 256.
        val seq = ((packet[1].toInt() and 0xff) shl 24) or
            ((packet[2].toInt() and 0xff) shl 16) or
            ((packet[3].toInt() and 0xff) shl 8) or
            (packet[4].toInt() and 0xff)
        val nonce = packet.copyOfRange(5, 17)
        val ct = packet.copyOfRange(17, packet.size)
        // seq comes from the packet but is also bound into the associated data, so an altered seq
        // fails authentication.
        val plain = gcm(encrypt = false, key, nonce, ct, callFrameAad(callId, seq))
        return seq to plain
    }

    private fun callFrameAad(callId: String, seq: Int): ByteArray {
        val out = ByteArrayOutputStream()
        out.write("brivano-call-frame-v1".encodeToByteArray())
        out.write(uuidBytes(callId))
        out.write(byteArrayOf((seq ushr 24).toByte(), (seq ushr 16).toByte(), (seq ushr 8).toByte(), seq.toByte()))
        return out.toByteArray()
    }

    private fun gcm(encrypt: Boolean, key: ByteArray, nonce: ByteArray, data: ByteArray, aad: ByteArray): ByteArray {
        val cipher = GCMBlockCipher(AESEngine.newInstance())
        cipher.init(encrypt, AEADParameters(KeyParameter(key), 128, nonce, aad))
        // When encrypting, this size is the input plus the 16-byte tag; when decrypting, it is the
        // input minus the tag. The result is trimmed if doFinal writes less.
        val out = ByteArray(cipher.getOutputSize(data.size))
        return try {
            val n = cipher.processBytes(data, 0, data.size, out, 0)
            val final = n + cipher.doFinal(out, n)
            if (final == out.size) out else out.copyOf(final)
        } catch (e: InvalidCipherTextException) {
            // Tag failures surface as IllegalArgumentException, the same type that require throws
            // for bad input.
            throw IllegalArgumentException("decrypt failed", e)
        }
    }

    /**
     * Dashes are removed, and exactly 32 hex characters must remain, giving 16 bytes; a non-hex
     * pair makes toInt(16) throw NumberFormatException.
     */
    private fun uuidBytes(id: String): ByteArray {
        val hex = id.replace("-", "")
        require(hex.length == 32) { "bad uuid" }
        return hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }

    /**
     * Like any data class, equals and hashCode compare these ByteArray fields by reference, not by
     * content.
     */
    data class Sealed(val nonce: ByteArray, val ciphertext: ByteArray)
}
