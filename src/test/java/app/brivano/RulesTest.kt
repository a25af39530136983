/*
 * Checks the rules the app's flows depend on, calling them directly without launching
 * MainActivity. These include how the app lock stores and checks secrets and how it delays after
 * misses, how a gesture path fills in passed-over cells, how the unread label is capped, how
 * versions compare, how Api reports errors, how payloads are packed and unpacked, the order of key
 * attempts when opening a message, and the burn countdown and delete gestures.
 */
package app.brivano

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.brivano.crypto.BrivanoBox
import app.brivano.crypto.remainingSeconds
import app.brivano.crypto.shouldDelete
import app.brivano.data.Api
import app.brivano.data.ApiException
import app.brivano.data.AppLock
import app.brivano.data.LocalNotes
import app.brivano.data.LockType
import app.brivano.data.UpdateCheck
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import relay.RelayStub

/** The rules the jobs rest on: lock hashing and waits, gestures, labels, versions, payloads, keys, burn. */
@RunWith(AndroidJUnit4::class)
class RulesTest {
    /**
     * Robolectric's application context, used for preferences and for building models.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test fun lockKeepsOnlyASaltedHashAndWaitsAfterFiveMisses() {
        AppLock.setSecret(app, "u1", LockType.Pin, "1234", 4, 3)
        // No stored lock value may equal the plain PIN.
        val stored = app.getSharedPreferences("brivano.lock", 0).all.values.map { it.toString() }
        assertFalse(stored.any { "1234" == it })
        AppLock.setSecret(app, "u2", LockType.Pin, "1234", 4, 3)
        val prefs = app.getSharedPreferences("brivano.lock", 0)
        // The same PIN stored for two users must hash differently, which shows a per-user salt.
        assertNotEquals("salted", prefs.getString("u.u1.hash", null), prefs.getString("u.u2.hash", null))
        assertTrue(AppLock.verify(app, "u1", "1234"))
        // Four misses bring no wait; the fifth starts a 30-second wait, during which even the
        // right PIN is refused.
        repeat(4) { assertFalse(AppLock.verify(app, "u1", "0000")) }
        assertEquals(0, AppLock.waitSeconds(app, "u1"))
        assertFalse(AppLock.verify(app, "u1", "0000"))
        assertEquals(30, AppLock.waitSeconds(app, "u1"))
        assertFalse("refused while waiting", AppLock.verify(app, "u1", "1234"))
        val now = System.currentTimeMillis()
        // The lock's clock is replaced to jump 31 seconds ahead, past the wait, and restored in
        // finally so other tests keep real time.
        AppLock.clock = { now + 31_000 }
        try { assertTrue(AppLock.verify(app, "u1", "1234")) } finally { AppLock.clock = { System.currentTimeMillis() } }
        AppLock.disable(app, "u1")
        assertFalse(AppLock.config(app, "u1").enabled)
    }

    @Test fun gestureTakesTheCellItPassesOver() {
        // On a 3-wide grid, a stroke from 0 to 2 passes over 1, and a stroke from 0 to 8 passes
        // over 4.
        assertEquals(listOf(0, 1, 2), AppLock.withIntermediate(listOf(0), 2, 3))
        assertEquals(listOf(0, 4, 8), AppLock.withIntermediate(listOf(0), 8, 3))
        // Cell 1 is already in the path, so the stroke from 0 to 2 does not add it again.
        assertEquals(listOf(1, 0, 2), AppLock.withIntermediate(listOf(1, 0), 2, 3))
        // No cell lies exactly between 0 and 5, so nothing is added.
        assertEquals(listOf(0, 5), AppLock.withIntermediate(listOf(0), 5, 3))
    }

    @Test fun unreadLabelIsCapped() {
        assertEquals("7", LocalNotes.unreadLabel(7))
        assertEquals("99", LocalNotes.unreadLabel(99))
        // Counts above 99 are shown as "99+".
        assertEquals("99+", LocalNotes.unreadLabel(100))
    }

    @Test fun versionsCompareNumerically() {
        assertTrue(UpdateCheck.isNewer("1.10.0", "1.9.3"))
        assertTrue(UpdateCheck.isNewer("1.0.1", "1.0"))
        // "1.0" is not newer than "1.0.0", so a version that only lacks trailing parts is not
        // counted newer.
        assertFalse(UpdateCheck.isNewer("1.0", "1.0.0"))
        assertFalse(UpdateCheck.isNewer("0.9", "1.0.0"))
    }

    @Test fun apiCarriesTheRelaysStatusAndText() {
        val relay = RelayStub()
        val base = relay.start()
        try {
            // An unknown login is refused with a 4xx status and a message taken from the relay.
            Api(base).post("/v1/auth/login", JSONObject().put("email", "nobody@b.test").put("password", "x").put("device_id", "d"))
            fail()
        } catch (e: ApiException) {
            assertTrue(e.status in 400..499)
            assertFalse(e.message.isNullOrBlank())
        } finally { relay.shutdown() }
        // Once the relay is shut down, the failure is an I/O error rather than an ApiException.
        try { Api(base).get("/v1/me"); fail() } catch (e: java.io.IOException) { }
    }

    @Test fun payloadPacksSmallerAndUnpacksBack() {
        val model = BrivanoModel(app)
        // 5000 repeated characters are long enough to be packed, which marks the bytes with
        // PAYLOAD_MAGIC.
        val long = JSONObject().put("kind", "text").put("text", "哈".repeat(5000))
        val packed = model.packPayload(long)
        assertArrayEquals(PAYLOAD_MAGIC, packed.copyOf(4))
        assertEquals(long.toString(), String(unpackPayload(packed)))
        val short = JSONObject().put("kind", "text").put("text", "hi")
        // A short payload stays as the plain JSON bytes.
        assertEquals(short.toString(), String(model.packPayload(short)))
        // A payload whose data alone is MAX_PAYLOAD_BYTES long is refused with the translated
        // too-large message.
        try { model.packPayload(JSONObject().put("data", "x".repeat(MAX_PAYLOAD_BYTES))); fail() }
        catch (e: IllegalStateException) { assertEquals(model.tr(R.string.err_too_large), e.message) }
    }

    @Test fun attemptsTryMyOwnRoleFirstOverEveryFriendKey() {
        val model = BrivanoModel(app)
        val sk = BrivanoBox.generateSecret()
        val k1 = BrivanoBox.publicKey(BrivanoBox.generateSecret())
        val k2 = BrivanoBox.publicKey(BrivanoBox.generateSecret())
        val b = { k: ByteArray -> android.util.Base64.encodeToString(k, android.util.Base64.NO_WRAP) }
        val f = Friend("f", "F", b(k1), listOf(DevicePub("d1", b(k1)), DevicePub("d2", b(k2))))
        // For my own messages, the sender attempts come first, one for each of the friend's two
        // device keys, then the recipient attempts.
        assertEquals(listOf("sender", "sender", "recipient", "recipient"), model.attempts(sk, f, mine = true).map { it.label })
        val received = model.attempts(sk, f, mine = false)
        assertEquals(listOf("recipient", "recipient", "sender", "sender"), received.map { it.label })
        // The second attempt on a received message uses the second device key as sender and my own
        // public key as recipient.
        assertArrayEquals(k2, received[1].sp)
        assertArrayEquals(BrivanoBox.publicKey(sk), received[1].rp)
    }

    @Test fun burnCountdownAndDeleteGesture() {
        // An unread message has no countdown.
        assertEquals(null, remainingSeconds(null, 30, 0))
        // Read at 0 with a ttl of 2, 1 ms later 2 seconds remain, and at 2000 ms none remain.
        assertEquals(2, remainingSeconds(0, 2, 1))
        assertEquals(0, remainingSeconds(0, 2, 2000))
        // The mode name sets the tap count: "single" deletes on one tap and "double" on two.
        assertTrue(shouldDelete("single", 1)); assertFalse(shouldDelete("single", 2))
        assertTrue(shouldDelete("double", 2)); assertFalse(shouldDelete("double", 1))
    }
}
