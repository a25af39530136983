/*
 * Drives the account screens end to end against the relay stub: choosing the relay address,
 * registering with an emailed code, logging in on a new device, the WeChat notice, logging out, an
 * expired token, back navigation and an invite link opened before login. Each test starts from the
 * shared harness in AppTest, mostly by typing and clicking on the composed UI, and sometimes by
 * calling BrivanoModel directly. It then checks the resulting UiState, the stored session and the
 * relay's view through Api. Confirmation codes are read from the relay with relay.lastCode rather
 * than from any real mail.
 */
package app.brivano

import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import app.brivano.crypto.BrivanoBox
import app.brivano.data.Api
import app.brivano.data.ApiException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 1-4, 23 and 26: server address, register, log in, WeChat, log out, back. */
class AccountTest : AppTest() {
    /**
     * The login field's label combines two translated strings, so the text used to find the node
     * is built the same way.
     */
    private val idLabel get() = "${tr(R.string.email)} / ${tr(R.string.phone_number)}"

    /**
     * Finds a field by its visible label; this fails if that label appears on more than one node.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextInput(text)

    @Test fun serverGateStoresTheAddressAndBlankIsAnError() {
        launch(setUrl = false)
        waitFor { state.screen == Screen.ServerGate }
        compose.onNodeWithText(FIXED_BASE_URL).assertExists()
        // A single space counts as blank, so saving must raise an error and the app must stay on
        // ServerGate.
        compose.onNodeWithTag("base_url").performTextReplacement(" ")
        click(R.string.save)
        waitFor { state.error != null }
        assertEquals(Screen.ServerGate, state.screen)
        compose.onNodeWithTag("base_url").performTextReplacement(base)
        click(R.string.save)
        waitFor { state.screen == Screen.Login }
        // The address typed in the gate is what Api later reads as the base URL.
        assertEquals(base, Api.baseUrl(app))
    }

    @Test fun registerWithACodeMakesAnIdentityAndOpensChats() {
        launch()
        click(R.string.register)
        type(tr(R.string.nickname), "Ann")
        type(idLabel, "ann@b.test")
        type(tr(R.string.password), "password1")
        click(R.string.send_code)
        waitText(tr(R.string.code_sent_to, "ann@b.test"))
        compose.onNodeWithText(tr(R.string.code_sent_to, "ann@b.test")).assertExists() // once: fails on two nodes
        // Picks a code that is certain to differ from the one the relay sent: "000000", unless
        // that happens to be the real code, in which case "111111".
        type(tr(R.string.code_label), "000000".takeIf { it != relay.lastCode("ann@b.test") } ?: "111111")
        click(R.string.finish_register)
        waitFor { state.error != null }
        assertEquals(Screen.Verify, state.screen)
        // Replacing the wrong code with the relay's real one completes registration, and the empty
        // chat list shows.
        compose.onNodeWithText(tr(R.string.code_label)).performTextReplacement(relay.lastCode("ann@b.test")!!)
        click(R.string.finish_register)
        waitText(tr(R.string.no_friends))
        val me = Api(base, state.token).get("/v1/me")
        // The identity secret is stored per user id in the session preferences.
        val secret = app.getSharedPreferences("brivano.session", 0).getString("secret_${me.getString("id")}", null)
        assertNotNull(secret)
        // Deriving the public key from the stored secret must give the key the relay holds, which
        // shows that registration uploaded the matching key.
        val pub = Base64.encodeToString(BrivanoBox.publicKey(Base64.decode(secret, 0)), Base64.NO_WRAP)
        assertEquals(pub, me.getString("identity_public_key"))
    }

    @Test fun anExpiredCodeSendsTheUserBackToRegister() {
        launch()
        model.register("Ann", "ann@b.test", "password1")
        waitFor { state.screen == Screen.Verify }
        // Expiring the code on the relay makes verification fail, and the app is expected to send
        // the user back to Register with the refill message.
        relay.expire("ann@b.test")
        model.verify(relay.lastCode("ann@b.test")!!)
        waitFor { state.error == tr(R.string.err_refill_register) }
        assertEquals(Screen.Register, state.screen)
    }

    @Test fun logInOnANewDeviceConfirmsWithACodeAndAWrongPasswordIsRefused() {
        // Registers Bob directly with the relay, so the app sees a known account on a device it
        // has not seen before.
        Peer("bob@b.test", "Bob")
        launch()
        type(idLabel, "bob@b.test")
        type(tr(R.string.password), "wrong-password")
        click(R.string.login)
        waitFor { state.error != null }
        assertEquals(Screen.Login, state.screen)
        compose.onNodeWithText(tr(R.string.password)).performTextReplacement("password1")
        click(R.string.login)
        // A correct password on a new device does not log in at once; it triggers a device code
        // sent to the account.
        waitText(tr(R.string.info_device_code_sent, "bob@b.test"))
        type(tr(R.string.code_label), relay.lastCode("bob@b.test")!!)
        click(R.string.finish_device_confirm)
        waitFor { state.screen == Screen.Chats }
        // After the device is confirmed, logging out and back in reaches Chats without another
        // code.
        model.logout()
        waitFor { state.screen == Screen.Login }
        model.login("bob@b.test", "password1")
        waitFor { state.screen == Screen.Chats }
    }

    @Test fun weChatLoginExplainsWhyItCannotComplete() {
        launch()
        click(R.string.wechat_login)
        // Both texts are matched as substrings, because the dialog may wrap them in other wording.
        compose.onNodeWithText(WeChatLogin.EXPLANATION, substring = true).assertExists()
        compose.onNodeWithText(WeChatLogin.DOC, substring = true).assertExists()
        click(R.string.got_it)
    }

    @Test fun logOutFromTheDrawerEndsTheSessionOnTheRelay() {
        signUpInApp()
        val token = state.token
        // A right swipe on the root opens the drawer that holds the logout entry.
        compose.onRoot().performTouchInput { swipeRight() }
        click(R.string.logout)
        waitFor { state.screen == Screen.Login }
        // Logout must clear the stored token; the default of "" covers a key that was removed
        // altogether.
        assertEquals("", app.getSharedPreferences("brivano.session", 0).getString("token", ""))
        // The old token must stop working on the relay, so the app's logout reached the server,
        // not just local state.
        waitFor { runCatching { Api(base, token).get("/v1/me") }.exceptionOrNull() is ApiException }
    }

    @Test fun aRefusedTokenShowsLoginExpired() {
        signUpInApp()
        // Logs the session out behind the app's back, so the next authenticated call from the app
        // is refused.
        Api(base, state.token).post("/v1/auth/logout", org.json.JSONObject())
        // Any authenticated action will do; saving a nickname is used here to provoke the refusal.
        model.saveNickname("Again")
        waitFor { state.screen == Screen.Login }
        assertEquals(tr(R.string.err_login_expired), state.error)
    }

    @Test fun backStepsThroughTheScreens() {
        signUpInApp()
        model.go(Screen.Settings)
        model.go(Screen.Language)
        compose.waitForIdle()
        // Back is sent through the activity's dispatcher, so it follows the app's own back
        // handling: Language to Settings to Chats.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor { state.screen == Screen.Settings }
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor { state.screen == Screen.Chats }
    }

    @Test fun anInviteLinkBeforeLoginWaitsForTheLogin() {
        Peer("bob@b.test", "Bob")
        // The invite link arrives before any session exists, so the app must hold it until login.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("brivano://invite/ABCD2345")))
        assertEquals(Screen.Login, state.screen)
        model.login("bob@b.test", "password1")
        // Bob's login here is from an unknown device, so it passes through Verify first.
        waitFor { state.screen == Screen.Verify }
        model.verify(relay.lastCode("bob@b.test")!!)
        waitFor { state.screen == Screen.Accept }
        assertEquals(tr(R.string.info_invite_filled), state.info)
        // Once logged in, the held invite code is filled into the Accept screen.
        compose.onNodeWithText("ABCD2345").assertExists()
        assertTrue(state.token.isNotBlank())
    }
}
