/*
 * Tests voice calls in both directions, with the Peer sending and receiving call frames over the
 * relay's WebSocket. Outgoing calls use a fake microphone whose bytes are recognisable, so the
 * test can open the sealed media frames with a key derived the same way the app derives it, and
 * check both the audio and the effect of mute. Incoming calls check the ringing notification and
 * the activity start that wakes the screen. Every call ends in a call record message, which the
 * peer opens with received and inspects for its status.
 */
package app.brivano

import android.app.NotificationManager
import android.util.Base64
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.brivano.call.CallCrypto
import app.brivano.call.CallPhase
import app.brivano.notify.Notifier
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** Jobs 16 and 17: an outgoing and an incoming voice call, the peer on the relay's WebSocket. */
class CallsTest : AppTest() {
    /**
     * Removes the fake microphone after each test, so later tests do not read it.
     */
    @After fun quietMic() = ShadowAudioRecord.clearSource()

    /**
     * Builds a call frame as the peer would send it, addressed to the app user.
     */
    private fun frame(op: String, callId: String) =
        JSONObject().put("type", "call").put("op", op).put("to", state.me!!.id).put("call_id", callId).toString()

    /**
     * Derives the same session key the app uses, from the peer's secret, the app user's public key
     * and the call id.
     */
    private fun key(peer: Peer, callId: String) =
        CallCrypto.sessionKey(peer.secret, Base64.decode(state.me!!.publicKeyB64, Base64.NO_WRAP), callId)

    @Test fun anOutgoingCallCarriesSealedAudioAndEndsWithARecord() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Each read waits 20 ms and fills the buffer with 5s, so any captured audio can be
            // recognised after it is opened.
            override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(20); b.fill(5, off, off + size); return size
            }
        })
        signUpInApp()
        val peer = befriend()
        val ws = peer.socket()
        compose.onNodeWithText("Peer").performClick()
        click(R.string.voice_call)
        waitText(tr(R.string.call_outgoing))
        // The call id is taken from the peer's first invite frame.
        val callId = peer.nextCallFrame("invite").getString("call_id")
        ws.send(frame("accept", callId))
        waitFor { state.call.phase == CallPhase.InCall }
        waitText(tr(R.string.call_e2e))
        // A media frame opened with the derived key must hold only 5s, which proves it carried the
        // microphone's bytes, sealed end to end.
        val pcm = CallCrypto.open(key(peer, callId), callId, peer.nextCallFrame("media").getString("body"))
        assertTrue(pcm.all { it == 5.toByte() })
        click(R.string.call_mute)
        waitFor { state.call.muted }
        // Drops the frames queued so far, so the search below starts from what arrives after mute.
        peer.frames.clear()
        // Frames captured before the mute may still be in flight: wait, within a bound, for a silent one.
        val until = System.currentTimeMillis() + 5_000
        while (CallCrypto.open(key(peer, callId), callId, peer.nextCallFrame("media").getString("body")).any { it != 0.toByte() })
            assertTrue("no silent frame after mute", System.currentTimeMillis() < until)
        click(R.string.call_hangup)
        peer.nextCallFrame("hangup")
        waitFor { state.call.endedBanner != null }
        waitFor { peer.received().any { it.optString("kind") == "call" } }
        // A call that was accepted and then hung up is recorded as completed.
        assertEquals("completed", peer.received().first { it.optString("kind") == "call" }.getString("status"))
        ws.close(1000, null)
    }

    @Test fun aRejectedCallIsRecordedAsCanceled() {
        signUpInApp()
        val peer = befriend()
        val ws = peer.socket()
        compose.onNodeWithText("Peer").performClick()
        click(R.string.voice_call)
        val callId = peer.nextCallFrame("invite").getString("call_id")
        // A reject from the peer returns the app to Idle and leaves a canceled record in the chat.
        ws.send(frame("reject", callId))
        waitFor { state.call.phase == CallPhase.Idle }
        waitText(tr(R.string.call_canceled))
        ws.close(1000, null)
    }

    @Test fun anIncomingCallRingsAndAMissedOneLeavesARecord() {
        signUpInApp()
        val peer = befriend()
        val ws = peer.socket()
        // The invite is only sent once the app's realtime socket is up, so the frame is not lost.
        waitFor { model.isRealtimeConnected() }
        ws.send(frame("invite", "11111111-2222-3333-4444-555555555555"))
        waitText(tr(R.string.call_invite_you))
        val nm = app.getSystemService(NotificationManager::class.java)
        // The ringing notification must carry a full-screen intent so it can wake the device.
        val ring = shadowOf(nm).getNotification(Notifier.INCOMING_CALL_NOTIFICATION_ID)
        assertNotNull(ring.fullScreenIntent)
        // Reads the activity start that the ring produced, and checks that it is marked as an
        // incoming call.
        val wake = shadowOf(app).nextStartedActivity
        assertTrue(wake.getBooleanExtra(Notifier.EXTRA_INCOMING_CALL, false))
        // A hangup before the call is answered leaves a missed record, which the app sends to the
        // peer.
        ws.send(frame("hangup", "11111111-2222-3333-4444-555555555555"))
        waitFor { state.call.phase == CallPhase.Idle }
        waitFor { peer.received().any { it.optString("status") == "missed" } }
        val callId = "66666666-2222-3333-4444-555555555555"
        ws.send(frame("invite", callId))
        waitText(tr(R.string.call_accept))
        click(R.string.call_accept)
        peer.nextCallFrame("accept")
        waitFor { state.call.phase == CallPhase.InCall }
        ws.send(frame("hangup", callId))
        // Only the text before the duration is matched, so the check holds whatever time is shown.
        waitText(tr(R.string.call_ended_banner, "0:00").substringBefore("0:00"))
        // The side that did not hang up keeps its record too.
        waitFor { peer.received().any { it.optString("status") == "completed" } }
        ws.close(1000, null)
    }
}
