/*
 * Tests the friend flows through the UI: sending an invite, accepting one opened from a link, the
 * chat list's preview and unread badge, and setting and clearing a remark by long press. The Peer
 * plays the other user over the relay's API, and the results are checked both on screen and in
 * UiState or on the relay.
 */
package app.brivano

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** Jobs 5-8: invite, accept, the chat list, remarks. */
class FriendsTest : AppTest() {
    @Test fun inviteShowsTheCode() {
        signUpInApp()
        model.go(Screen.Invite)
        // This label uses the phone string, not the phone number string used on the login screen.
        compose.onNodeWithText("${tr(R.string.email)} / ${tr(R.string.phone)}").performTextInput("zoe@b.test")
        click(R.string.send_invite)
        waitFor { relay.lastInvite("zoe@b.test") != null }
        // The message shown to the user names the code, which is the last segment of the link the
        // relay recorded.
        waitText(tr(R.string.info_invite_sent, relay.lastInvite("zoe@b.test")!!.substringAfterLast('/')))
    }

    @Test fun anInviteLinkFillsTheCodeAndAcceptingMakesFriendsOnBothSides() {
        signUpInApp()
        val peer = Peer("peer@b.test", "Peer")
        peer.post("/v1/invites", JSONObject().put("email", "me@b.test"))
        // The running activity is closed so the invite link can arrive as the launch intent of a
        // new one.
        scenario!!.close()
        launch(Intent(Intent.ACTION_VIEW, Uri.parse(relay.lastInvite("me@b.test"))))
        waitText(tr(R.string.info_invite_filled))
        click(R.string.accept)
        waitText(tr(R.string.info_friends_now))
        waitText("Peer")
        // The peer's friend list shows the app user, so accepting made the friendship on both
        // sides.
        assertEquals(state.me!!.id, peer.get("/v1/friends").getJSONArray("friends").getJSONObject(0).getString("id"))
    }

    @Test fun theListShowsThePreviewAndUnreadCount() {
        signUpInApp()
        val peer = befriend()
        waitText("Peer")
        peer.send(JSONObject().put("kind", "text").put("text", "hello there"))
        waitText("hello there")
        // After one text message, the unread count for that peer is 1.
        assertEquals(1, state.unread[peer.id])
        peer.send(JSONObject().put("kind", "image").put("data", "AAAA"))
        waitText(tr(R.string.preview_image))
        // The second message raises the badge to "2", and an image is previewed by a label rather
        // than by its data.
        compose.onNodeWithText("2").assertExists()
    }

    @Test fun aLongPressSetsAndClearsARemark() {
        signUpInApp()
        val peer = befriend()
        waitText("Peer")
        // A long press on the friend's row opens the remark dialog.
        compose.onNodeWithText("Peer").performTouchInput { longClick() }
        compose.onNodeWithText(tr(R.string.remark_name)).performTextReplacement("Best friend")
        click(R.string.set_remark)
        waitText("Best friend")
        assertEquals("Best friend", state.remarks[peer.id])
        // The row now shows the remark, so that is the text to long-press for clearing it.
        compose.onNodeWithText("Best friend").performTouchInput { longClick() }
        click(R.string.clear_remark)
        waitText("Peer")
        assertEquals(null, state.remarks[peer.id])
    }
}
