/*
 * Drives the Settings screen through the Compose test rule inherited from AppTest and checks the
 * results both in the app's state and on the relay. Each test begins with settings(), which signs
 * up in the app, opens Settings and waits for the nickname label before touching any node. Checks
 * that can only hold after a save, a relay round trip or a lifecycle change are polled with
 * waitFor rather than asserted at once.
 */
package app.brivano

import android.app.NotificationManager
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import app.brivano.data.Api
import app.brivano.data.AppLock
import app.brivano.data.AppLockGate
import app.brivano.notify.Notifier
import app.brivano.ui.Appearance
import app.brivano.ui.UiPrefs
import app.brivano.ui.localizedContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 18-20: settings saved on the relay, language, app lock. */
class SettingsTest : AppTest() {
    /**
     * Waiting for the nickname label makes sure the screen is composed before the caller looks up
     * nodes on it.
     */
    private fun settings() {
        signUpInApp()
        model.go(Screen.Settings)
        waitText(tr(R.string.my_nickname))
    }

    /**
     * Rows further down Settings may be off screen, so the node is scrolled into view before the
     * click.
     */
    private fun scrollClick(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Taps one on-screen key per character, so each digit must exist as its own text node; "1234"
     * gives four clicks.
     */
    private fun pin(digits: String) = digits.forEach { compose.onNodeWithText(it.toString()).performClick() }

    @Test fun settingsAreSavedOnTheRelayAndAppearanceIsKept() {
        settings()
        compose.onNodeWithText(tr(R.string.my_nickname)).performTextReplacement("Nova")
        click(R.string.save)
        waitFor { state.me?.displayName == "Nova" }
        scrollClick(tr(R.string.ttl_label, 10))
        waitFor { state.me?.disappearSeconds == 10 }
        scrollClick(tr(R.string.single_tap))
        waitFor { state.me?.deleteGesture == "single" }
        // Reads the profile straight from the relay with the session token, so the check covers
        // what the relay stored and not only the app's copy.
        val me = Api(base, state.token).get("/v1/me")
        assertEquals(listOf("Nova", 10, "single"), listOf(me.getString("display_name"), me.getInt("disappear_seconds"), me.getString("delete_gesture")))
        // Appearance is read back from local UiPrefs right after the click, with no waitFor.
        scrollClick(tr(R.string.appearance_dark))
        assertEquals(Appearance.Dark, UiPrefs.appearance(app))
    }

    @Test fun pickingALanguageSwitchesTheTextsAndNotifications() {
        settings()
        scrollClick(tr(R.string.language))
        waitFor { state.screen == Screen.Language }
        // The language row is found by its native name, which stays the same whatever the current
        // locale is.
        compose.onNodeWithText("简体中文").performClick()
        // A context localized to zh-CN gives the expected strings, so no translation is written
        // into the test.
        val zh = localizedContext(app, "zh-CN")
        waitText(zh.getString(R.string.language_system))
        // The notification channel name must follow the language too, so it is read back from the
        // system NotificationManager.
        val nm = app.getSystemService(NotificationManager::class.java)!!
        assertEquals(zh.getString(R.string.bg_channel_name), nm.getNotificationChannel(Notifier.SERVICE_CHANNEL).name)
        compose.onNodeWithText(zh.getString(R.string.language_system)).performClick()
        waitText(localizedContext(app, "en").getString(R.string.language_system))
    }

    @Test fun aPinLocksOnReturnAndForgettingItLogsOut() {
        settings()
        // onNode fails unless exactly one node matches, so the lock switch must be the only
        // toggleable node on Settings.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        // The PIN is entered twice, as entry and confirmation, before the lock counts as enabled
        // for this user id.
        pin("1234"); pin("1234")
        waitFor { AppLock.config(app, state.me!!.id).enabled }
        // Moving the activity down to CREATED and back to RESUMED stands for leaving and
        // returning, after which the gate is expected to be locked.
        scenario!!.moveToState(Lifecycle.State.CREATED)
        scenario!!.moveToState(Lifecycle.State.RESUMED)
        waitFor { AppLockGate.locked.value }
        waitText(tr(R.string.lock_forgot))
        // A wrong PIN shows the error and leaves the gate locked; only the right PIN then opens
        // it.
        pin("9999")
        waitText(tr(R.string.lock_pin_wrong))
        pin("1234")
        waitFor { !AppLockGate.locked.value }
        // Turning the lock off asks for the current PIN once, not twice.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        pin("1234")
        waitFor { !AppLock.config(app, state.me!!.id).enabled }
        compose.onNode(isToggleable()).performScrollTo().performClick()
        pin("2468"); pin("2468")
        waitFor { AppLock.config(app, state.me!!.id).enabled }
        // The id is kept before logging out so the lock config can still be looked up for the same
        // user afterwards.
        val uid = state.me!!.id
        scenario!!.moveToState(Lifecycle.State.CREATED)
        scenario!!.moveToState(Lifecycle.State.RESUMED)
        waitText(tr(R.string.lock_forgot))
        // Forgetting the PIN must end on Login with the gate open, the lock off for that user and
        // the token blank.
        click(R.string.lock_forgot)
        waitFor { state.screen == Screen.Login }
        assertFalse(AppLockGate.locked.value)
        assertFalse(AppLock.config(app, uid).enabled)
        assertTrue(state.token.isBlank())
    }
}
