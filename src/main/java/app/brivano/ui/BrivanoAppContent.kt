/*
 * Draws the app's top-level layout: shared chrome (the app-name title plus error and info lines)
 * above the one screen chosen by the current UiState's screen value. The class is itself a
 * composable function object, so a caller can pass an instance wherever a composable lambda is
 * expected. It only reads UiState. Changes go out through the model's navigation calls or through
 * the three MutableState holders it was given, which the caller creates and keeps.
 */
package app.brivano.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.brivano.Friend
import app.brivano.R
import app.brivano.Screen
import app.brivano.BrivanoModel
import app.brivano.UiState
import app.brivano.data.AppLock
import app.brivano.notify.Notifier

private class BrivanoAppContent(
    private val state: State<UiState>,
    private val palette: Palette,
    private val model: BrivanoModel,
    private val context: Context,
    private val remarkTarget: MutableState<Friend?>,
    private val appearanceState: MutableState<Appearance>,
    private val languageState: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val isChat = state.value.screen == Screen.Chat
        // The chat screen draws edge to edge, while every other screen gets 16dp padding on all
        // sides. imePadding keeps content above the on-screen keyboard.
        Column(
            Modifier.fillMaxSize().imePadding()
                .then(if (!isChat) Modifier.padding(16.dp) else Modifier),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            // The chat list and the chat room show no app-name title.
            if (state.value.screen != Screen.Chats && state.value.screen != Screen.Chat) {
                Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall, color = palette.accentText)
            }
            // Chat has no outer padding, so its error and info lines get their own 16dp side inset
            // and line up with the other screens.
            val statusInset = if (isChat) Modifier.padding(horizontal = 16.dp) else Modifier
            // The error line and the info line are independent; when both are set, both show, with
            // the error first.
            state.value.error?.let { Text(it, color = palette.danger, modifier = Modifier.padding(top = 8.dp).then(statusInset)) }
            state.value.info?.let { Text(it, color = palette.textMuted, modifier = Modifier.padding(top = 8.dp).then(statusInset)) }
            // This uses the same test as the title, so the 12dp gap appears only when a title is
            // drawn.
            if (state.value.screen != Screen.Chats && state.value.screen != Screen.Chat) Spacer(Modifier.height(12.dp))
            when (state.value.screen) {
                Screen.Login -> LoginScreen(model, state.value.busy)
                Screen.Register -> RegisterScreen(model, state.value.busy)
                Screen.Verify -> VerifyScreen(model, state.value, state.value.busy)
                Screen.Invite -> InviteScreen(model, state.value.busy)
                Screen.Accept -> AcceptScreen(model, state.value.pendingInvite, state.value.busy)
                Screen.ServerGate -> ServerGateScreen(model, state.value)
                // The callbacks are remembered so they keep their identity
                // across recompositions of this host.
                Screen.Chats -> {
                    // Picking a friend only stores it in remarkTarget. Whatever observes that
                    // holder decides what to do next.
                    val onSelect = remember { { f: Friend -> remarkTarget.value = f; Unit } }
                    // Keyed on model, so a new model instance gets a fresh lambda instead of a
                    // stale one.
                    val onInvite = remember(model) { { model.go(Screen.Invite) } }
                    ChatList(model, state.value, onSelect, onInvite)
                }
                Screen.Chat -> {
                    val onSelect = remember { { f: Friend -> remarkTarget.value = f; Unit } }
                    ChatScreen(model, state.value, onSelect)
                }
                Screen.Language -> {
                    val lang = brivanoAppLanguage(languageState)
                    // The in-memory language is set first so this composition updates at once. It
                    // is then persisted through UiPrefs, and the notifier is refreshed for the new
                    // language.
                    val onL = remember(context) {
                        { l: String ->
                            setBrivanoAppLanguage(languageState, l)
                            UiPrefs.setLanguage(context, l)
                            Notifier.refreshForLanguage(context)
                        }
                    }
                    val onBack = remember(model) { { model.back() } }
                    LanguageScreen(lang, onL, onBack)
                }
                Screen.Settings -> {
                    val lang = brivanoAppLanguage(languageState)
                    // This follows the same order as the language handler: update the shared
                    // state, then persist. There is no notifier refresh here.
                    val onAp = remember(context) {
                        { a: Appearance ->
                            setBrivanoAppAppearance(appearanceState, a)
                            UiPrefs.setAppearance(context, a)
                        }
                    }
                    val onLangSheet = remember(model) { { model.go(Screen.Language) } }
                    // Falls back to the app lock's current user when no profile is loaded.
                    val selfId = state.value.me?.id ?: AppLock.currentUser(context)
                    SettingsScreen(model, state.value, brivanoAppAppearance(appearanceState), lang, onAp, onLangSheet, selfId)
                }
            }
        }
    }
}

/** The screen host as BrivanoAppSurface calls it; the surface holds [remarkTarget]. */
@Composable
internal fun MainBody(
    state: State<UiState>, palette: Palette, model: BrivanoModel, context: Context, remarkTarget: MutableState<Friend?>,
    appearance: MutableState<Appearance>, language: MutableState<String>,
) = BrivanoAppContent(state, palette, model, context, remarkTarget, appearance, language)()

/**
 * Reading value inside invoke's composition registers the read, so a change to the holder
 * recomposes this host.
 */
private fun brivanoAppAppearance(state: MutableState<Appearance>) = state.value

/**
 * Writing the holder's value triggers recomposition of every composable that read it, including
 * this host.
 */
private fun setBrivanoAppAppearance(state: MutableState<Appearance>, value: Appearance) {
    state.value = value
}

private fun brivanoAppLanguage(state: MutableState<String>) = state.value

private fun setBrivanoAppLanguage(state: MutableState<String>, value: String) {
    state.value = value
}
