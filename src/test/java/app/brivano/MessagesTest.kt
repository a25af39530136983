/*
 * Tests messages end to end between the app user and a Peer: text sealing, delivery and read
 * receipts, burning after reading, deleting with a double tap, images, files, voice recording and
 * transcription, the background badge and realtime delivery. Most tests open a chat with one
 * befriended peer, act in the app through the UI or the model, then check what the peer receives
 * by opening its messages with received, or check what the app shows after the peer sends. Files
 * and images come from the app's cache directory as file URIs.
 */
package app.brivano

import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Lifecycle
import app.brivano.notify.Notifier
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Jobs 9-15, 21 and 22: messages end to end, burn, delete, media, voice, background badge, realtime. */
class MessagesTest : AppTest() {
    /**
     * Starts each chat test from a signed-up user, one friend and that friend's chat screen open.
     */
    private fun chatWithPeer(): Peer {
        signUpInApp()
        val peer = befriend()
        compose.onNodeWithText("Peer").performClick()
        waitFor { state.screen == Screen.Chat }
        return peer
    }

    /**
     * Writes the bytes into the cache directory and returns a file URI that the model can read.
     */
    private fun file(name: String, bytes: ByteArray) = Uri.fromFile(File(app.cacheDir, name).apply { writeBytes(bytes) })

    @Test fun textIsSealedDeliveredOpenedAndRead() {
        val peer = chatWithPeer()
        compose.onNodeWithText(tr(R.string.text_label)).performTextInput("secret words")
        click(R.string.send)
        waitFor { peer.received().any { it.optString("text") == "secret words" } }
        // The relay's copy must not contain the plaintext, so the text was sealed before posting.
        assertFalse(peer.get("/v1/messages").toString().contains("secret words"))
        waitText(tr(R.string.unread_by_peer))
        // The peer marks the app's message as read on the relay, and the app must then show a read
        // time.
        val id = peer.get("/v1/messages").getJSONArray("messages").getJSONObject(0).getString("id")
        peer.post("/v1/messages/$id/read", JSONObject())
        waitFor { state.messages.single().readAt != null }
        peer.send(JSONObject().put("kind", "text").put("text", "and back"))
        waitText("and back")
        // Opening the peer's message marks it read as well.
        waitFor { state.messages.all { it.readAt != null } }
        // A friend with no public key cannot receive sealed messages, so sending to them must fail
        // with a no-key error.
        model.openChat(Friend(peer.id, "Peer", null))
        model.sendText("no key")
        waitFor { state.error == tr(R.string.err_peer_no_key) }
    }

    @Test fun aReadMessageCountsDownAndBurnsOnBothSides() {
        val peer = chatWithPeer()
        // A ttl of 3 seconds makes the countdown begin at 3 once the message is read.
        peer.send(JSONObject().put("kind", "text").put("text", "short lived"), ttl = 3)
        waitFor { state.messages.firstOrNull()?.readAt != null }
        // The countdown never shows more than the ttl.
        compose.onNodeWithText(tr(R.string.destroy_in, 4)).assertDoesNotExist()
        // Only the text before the number is matched, so any remaining second passes.
        waitText(tr(R.string.destroy_in, 3).substringBefore("3"))
        waitFor { state.messages.isEmpty() }
        // When the message burns in the app it is deleted on the relay too.
        assertEquals(0, peer.get("/v1/messages").getJSONArray("messages").length())
    }

    @Test fun aDoubleTapDeletesOnBothSides() {
        val peer = chatWithPeer()
        peer.send(JSONObject().put("kind", "text").put("text", "delete me"))
        waitText("delete me")
        compose.onNodeWithText("delete me").performTouchInput { doubleClick() }
        waitFor { state.messages.isEmpty() }
        assertEquals(0, peer.get("/v1/messages").getJSONArray("messages").length())
    }

    /**
     * Native graphics mode makes Bitmap encode and decode real pixels, which the size check needs.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun anImageIsScaledAndSentAndUnreadableOnesAreRefused() {
        val peer = chatWithPeer()
        // A 2600 by 1300 image must be scaled so its longer side is at most 1280 before it is
        // sent.
        val big = Bitmap.createBitmap(2600, 1300, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366AA.toInt()) }
        val png = java.io.ByteArrayOutputStream().also { big.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        model.sendImage(file("big.png", png))
        waitFor { peer.received().any { it.optString("kind") == "image" } }
        val jpeg = Base64.decode(peer.received().first { it.optString("kind") == "image" }.getString("data"), 0)
        val sent = android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertTrue(maxOf(sent.width, sent.height) <= 1280)
        // 64 bytes of 7s are not an image, so reading it fails with the read-image error.
        model.sendImage(file("junk.png", ByteArray(64) { 7 }))
        waitFor { state.error == tr(R.string.err_read_image) }
    }

    @Test fun aFileIsSentAndOpensInAViewer() {
        val peer = chatWithPeer()
        model.sendFile(file("notes.txt", "plain notes".toByteArray()))
        waitFor { peer.received().any { it.optString("name") == "notes.txt" } }
        peer.send(JSONObject().put("kind", "file").put("name", "report.pdf").put("mime", "application/pdf")
            .put("data", Base64.encodeToString("pdf".toByteArray(), Base64.NO_WRAP)))
        waitText("report.pdf")
        // The last open button belongs to the file that just arrived, and it is clicked through
        // its semantics action.
        compose.onAllNodesWithText(tr(R.string.open_file)).onLast().performSemanticsAction(SemanticsActions.OnClick)
        val viewer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        // The viewer receives a URI from the app's file provider, not a raw file path.
        assertEquals("app.brivano.files", viewer.data!!.authority)
        // One byte over MAX_FILE_BYTES is refused.
        model.sendFile(file("huge.bin", ByteArray(MAX_FILE_BYTES + 1)))
        waitFor { state.error == tr(R.string.err_file_too_big) }
    }

    @Test fun voiceIsRecordedSentAndTooShortIsDropped() {
        val peer = chatWithPeer()
        model.beginRecord()
        // Ending straight after beginning gives a clip too short to send, and it is dropped with a
        // notice.
        model.endRecord(true)
        waitFor { state.info == tr(R.string.voice_too_short) }
        model.beginRecord()
        // Holding for 1100 ms passes the one-second minimum that the following assertion checks.
        Thread.sleep(1100)
        model.endRecord(true)
        waitFor { peer.received().any { it.optString("kind") == "voice" } }
        assertTrue(peer.received().first { it.optString("kind") == "voice" }.getInt("ms") >= 1000)
    }

    @Test fun aVoiceMessageIsTranscribed() {
        val peer = chatWithPeer()
        peer.send(JSONObject().put("kind", "voice").put("mime", "audio/mp4").put("ms", 2000)
            .put("data", Base64.encodeToString(ByteArray(1234) { 1 }, Base64.NO_WRAP)))
        waitText(tr(R.string.transcribe))
        click(R.string.transcribe)
        waitFor { state.transcripts.isNotEmpty() }
        // Whatever text the transcription produced must then be shown.
        waitText(state.transcripts.values.single())
    }

    @Test fun inTheBackgroundTheBadgeCountsUnread() {
        signUpInApp()
        val peer = befriend()
        // Moving the activity to CREATED puts the app in the background, where unread messages
        // update a badge notification.
        scenario!!.moveToState(Lifecycle.State.CREATED)
        peer.send(JSONObject().put("kind", "text").put("text", "while away"))
        val nm = app.getSystemService(NotificationManager::class.java)
        waitFor { shadowOf(nm).getNotification(Notifier.BADGE_NOTIFICATION_ID) != null }
        val n = shadowOf(nm).getNotification(Notifier.BADGE_NOTIFICATION_ID)
        assertEquals(tr(R.string.unread_count, "1"), n.extras.getString(NotificationCompat.EXTRA_TEXT))
    }

    @Test fun realtimeEventsArriveWithoutAPull() {
        val peer = chatWithPeer()
        waitFor { model.isRealtimeConnected() }
        peer.send(JSONObject().put("kind", "text").put("text", "pushed"))
        // A shorter wait than usual, so delivery has to come over the socket rather than from a
        // slower pull.
        waitFor(5_000) { state.messages.any { it.text == "pushed" } }
    }
}
