/*
 * The settings screen: nickname, message TTL and delete gesture (saved on the relay through the
 * model), appearance and language (kept on the device by the caller), the app lock section whose
 * changes run LockFlowContent in a secure full-screen dialog, and logout.
 */
package app.brivano.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.brivano.BrivanoModel
import app.brivano.R
import app.brivano.UiState
import app.brivano.data.AppLock
import app.brivano.data.LockType

/**
 * Nickname, TTL and gesture are written through the model, and their chips follow state.me once
 * the model updates it. Appearance and lang come from the caller and change only through onAp and
 * onLangSheet. With a null selfId the lock section is replaced by a note.
 */
@Composable
fun SettingsScreen(
    model: BrivanoModel,
    state: UiState,
    appearance: Appearance,
    lang: String,
    onAp: (Appearance) -> Unit,
    onLangSheet: () -> Unit,
    selfId: String?,
) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SettingsHeader(stringResource(R.string.settings)) { model.back() }

        // Keyed on the stored display name, so a name the model saves or reloads resets the field.
        // In-progress edits survive other recompositions. A null me starts it empty.
        var nick by remember(state.me?.displayName) { mutableStateOf(state.me?.displayName ?: "") }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                nick, { nick = it }, Modifier.weight(1f), singleLine = true,
                label = { Text(stringResource(R.string.my_nickname)) },
                colors = chatFieldColors(),
            )
            // The nickname is trimmed, and the button is disabled while busy or when the text is
            // blank.
            Button({ model.saveNickname(nick.trim()) }, enabled = !state.busy && nick.isNotBlank(), colors = chatButtonColors()) {
                Text(stringResource(R.string.save))
            }
        }

        Section(R.string.ttl_title)
        // The options are in seconds, with each label formatted from its number. A chip is marked
        // only when state.me?.disappearSeconds equals one of these. A null or other value marks
        // none, and a tap shows as selected only after state updates.
        Choices(listOf(10, 30, 60, 300, 3600).map { it to stringResource(R.string.ttl_label, it) }, state.me?.disappearSeconds) {
            model.saveDisappearSeconds(it)
        }
        Section(R.string.gesture_title)
        // The model receives the raw values "single" or "double", not the localized labels.
        Choices(listOf("single" to stringResource(R.string.single_tap), "double" to stringResource(R.string.double_tap)), state.me?.deleteGesture) {
            model.saveDeleteGesture(it)
        }
        Section(R.string.appearance)
        Choices(
            listOf(
                Appearance.System to stringResource(R.string.appearance_system),
                Appearance.Light to stringResource(R.string.appearance_light),
                Appearance.Dark to stringResource(R.string.appearance_dark),
            ), appearance, onAp,
        )
        Row(Modifier.fillMaxWidth().clickable(onClick = onLangSheet).padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.language), color = P.text, modifier = Modifier.weight(1f))
            // Shows the native name for the current tag. It falls back to the system label for a
            // blank tag or one not in LANGUAGES.
            Text(LANGUAGES.firstOrNull { it.tag == lang }?.nativeName ?: stringResource(R.string.language_system), color = P.accentText)
        }

        // The lock config is read per account through selfId, so without an account there is
        // nothing to show.
        if (selfId == null) Text(stringResource(R.string.lock_need_account), color = P.textMuted)
        else LockSection(selfId)
        Text(stringResource(R.string.flag_secure_note), color = P.textSoft, style = MaterialTheme.typography.bodySmall)

        OutlinedButton({ model.logout() }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.logout), color = P.danger) }
    }
}

/** The app lock switch and options; every change runs a LockFlowRequest in a secure dialog. */
@Composable
private fun LockSection(selfId: String) {
    val ctx = LocalContext.current
    // A snapshot from AppLock, reread when selfId changes or when finish runs after a flow.
    // Changes made elsewhere do not show here until then.
    var cfg by remember(selfId) { mutableStateOf(AppLock.config(ctx, selfId)) }
    // Non-null while a lock flow dialog is open. Setting it is what opens the dialog.
    var request by remember { mutableStateOf<LockFlowRequest?>(null) }
    // Every change to an existing lock first goes through a Verify flow carrying the action. Only
    // the target value that action needs is set, and the others stay null.
    fun verify(action: LockAction, type: LockType? = null, len: Int? = null, grid: Int? = null) {
        request = LockFlowRequest(LockFlow.Verify(action), targetType = type, targetPinLength = len, targetGrid = grid)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(stringResource(R.string.lock_title), color = P.text, style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.lock_desc), color = P.textMuted, style = MaterialTheme.typography.bodySmall)
        }
        Switch(
            cfg.enabled,
            {
                // Turning the lock on starts Setup with the stored type, length and grid as
                // defaults; turning it off needs verification. The switch shows cfg.enabled, not
                // the tap, so it flips only after the flow ends and cfg is reread.
                if (it) request = LockFlowRequest(LockFlow.Setup(cfg.type, cfg.pinLength, cfg.gridSize))
                else verify(LockAction.Disable)
            },
            colors = SwitchDefaults.colors(checkedThumbColor = P.onAccent, checkedTrackColor = P.accent),
        )
    }
    if (cfg.enabled) {
        val pin = cfg.type == LockType.Pin
        Section(R.string.lock_method)
        Choices(listOf(LockType.Pin to stringResource(R.string.lock_pin), LockType.Gesture to stringResource(R.string.lock_gesture)), cfg.type) {
            // Tapping the type already in use starts nothing. A different type is passed to the
            // Verify flow as the target.
            if (it != cfg.type) verify(LockAction.SwitchType, type = it)
        }
        TextButton({ verify(LockAction.Change) }) {
            Text(stringResource(if (pin) R.string.lock_change_pin else R.string.lock_change_gesture), color = P.accentText)
        }
        if (pin) {
            Section(R.string.lock_pin_length)
            // PIN length is offered as 4 or 6 digits. Picking the current length starts no flow.
            Choices(listOf(4, 6).map { it to stringResource(R.string.lock_digits, it) }, cfg.pinLength) {
                if (it != cfg.pinLength) verify(LockAction.ChangeLength, len = it)
            }
        } else {
            Section(R.string.lock_grid_size)
            // Grid sizes of 3, 4 or 5 are offered for the gesture. The current size is ignored as
            // a pick.
            Choices(listOf(3, 4, 5).map { it to stringResource(R.string.lock_grid, it) }, cfg.gridSize) {
                if (it != cfg.gridSize) verify(LockAction.ChangeGrid, grid = it)
            }
        }
    }
    // finish ignores its Boolean. After success or cancel alike, it clears request, which closes
    // the dialog, and rereads the config so the switch and chips match what AppLock stored.
    // Dismissing the dialog calls finish(false).
    request?.let { r ->
        val finish = { _: Boolean -> request = null; cfg = AppLock.config(ctx, selfId) }
        // usePlatformDefaultWidth = false lets the flow content use the full window width.
        Dialog({ finish(false) }, DialogProperties(usePlatformDefaultWidth = false)) {
            val view = LocalView.current
            // LocalView here is the dialog's own view, whose window is separate from the
            // activity's. SideEffect reapplies applyDialogWindowFlags after every composition of
            // the dialog.
            SideEffect { applyDialogWindowFlags(view) }
            // Keeps the in-app language inside the dialog's own window.
            CompositionLocalProvider(LocalContext provides ctx) { LockFlowContent(r, selfId, finish, ctx) }
        }
    }
}

@Composable
internal fun SettingsHeader(title: String, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onBack) { Text("‹ " + stringResource(R.string.back), color = P.accentText) }
        Text(title, style = MaterialTheme.typography.titleLarge, color = P.text)
    }
}

@Composable
private fun Section(title: Int) {
    Text(stringResource(title), color = P.textMuted, style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(top = 8.dp))
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> Choices(options: List<Pair<T, String>>, current: T?, onPick: (T) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { (v, label) ->
            FilterChip(
                selected = v == current, onClick = { onPick(v) }, label = { Text(label) },
                colors = FilterChipDefaults.filterChipColors(
                    labelColor = P.text, selectedContainerColor = P.accentSoft, selectedLabelColor = P.accentText,
                ),
            )
        }
    }
}
