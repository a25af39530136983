/*
 * The screens before an account is open: the relay address, login (with the WeChat notice),
 * register and the code check. Every action goes through the model; buttons wait while busy.
 */
package app.brivano.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import app.brivano.BrivanoModel
import app.brivano.R
import app.brivano.Screen
import app.brivano.UiState
import app.brivano.WeChatLogin

/** How long the Verify screen waits before it offers to resend the code. */
private const val RESEND_WAIT_MS = 60_000L

/**
 * The Password keyboard type also switches on masking, so callers choose both with one parameter.
 * A null label gives a field with no label. The caller's modifier is applied before fillMaxWidth.
 */
@Composable
private fun SignInField(
    value: String,
    onChange: (String) -> Unit,
    label: String?,
    type: KeyboardType = KeyboardType.Text,
    modifier: Modifier = Modifier,
) {
    OutlinedTextField(
        value = value, onValueChange = onChange, singleLine = true,
        label = if (label != null) { { Text(label) } } else null,
        visualTransformation = if (type == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = type),
        colors = chatFieldColors(),
        modifier = modifier.fillMaxWidth(),
    )
}

/**
 * Every sign-in action button is full width with the shared filled colours.
 */
@Composable
private fun SignInButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    Button(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth(), colors = chatButtonColors()) { Text(text) }
}

/**
 * Stacks a screen's controls full width with 8 dp between them.
 */
@Composable
private fun SignInColumn(content: @Composable () -> Unit) =
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) { content() }

/** The relay address, prefilled from the setting; saving stores it and goes on to Login. */
@Composable
fun ServerGateScreen(model: BrivanoModel, state: UiState) = SignInColumn {
    // Keyed on state.baseUrl, so the field resets when the stored address changes. Typed text
    // survives recreation.
    var url by rememberSaveable(state.baseUrl) { mutableStateOf(state.baseUrl) }
    // The base_url tag lets UI tests find this field.
    SignInField(url, { url = it }, null, KeyboardType.Uri, Modifier.testTag("base_url"))
    // Enabled whenever the model is not busy, even for an empty field. The address is trimmed
    // before saving.
    SignInButton(stringResource(R.string.save), !state.busy) { model.saveBaseUrl(url.trim()) }
}

@Composable
fun LoginScreen(model: BrivanoModel, busy: Boolean) = SignInColumn {
    var id by rememberSaveable { mutableStateOf("") }
    var pw by rememberSaveable { mutableStateOf("") }
    // Plain remember, so the notice dialog does not reopen after recreation, unlike the saved text
    // fields.
    var wechat by remember { mutableStateOf(false) }
    SignInField(id, { id = it }, "${stringResource(R.string.email)} / ${stringResource(R.string.phone_number)}", KeyboardType.Email)
    SignInField(pw, { pw = it }, stringResource(R.string.password), KeyboardType.Password)
    // The ID is trimmed but the password is sent exactly as typed. Empty fields are not blocked
    // here and still go to the model.
    SignInButton(stringResource(R.string.login), !busy) { model.login(id.trim(), pw) }
    TextButton(onClick = { model.go(Screen.Register) }, enabled = !busy) { Text(stringResource(R.string.register), color = P.accentText) }
    // Not disabled while busy, since it only opens a local dialog.
    TextButton(onClick = { wechat = true }) { Text(stringResource(R.string.wechat_login), color = P.accentText) }
    // WeChat login needs platform credentials this app does not have, so it only explains why.
    if (wechat) AlertDialog(
        onDismissRequest = { wechat = false },
        confirmButton = { TextButton(onClick = { wechat = false }) { Text(stringResource(R.string.got_it)) } },
        title = { Text(stringResource(R.string.wechat_unavailable)) },
        text = { Text(WeChatLogin.EXPLANATION + "\n\n" + WeChatLogin.DOC) },
        containerColor = P.surface, titleContentColor = P.text, textContentColor = P.textMuted,
    )
}

@Composable
fun RegisterScreen(model: BrivanoModel, busy: Boolean) = SignInColumn {
    var name by rememberSaveable { mutableStateOf("") }
    var id by rememberSaveable { mutableStateOf("") }
    var pw by rememberSaveable { mutableStateOf("") }
    // Name and ID are trimmed on submit, while the password is passed as typed.
    SignInField(name, { name = it }, stringResource(R.string.nickname))
    SignInField(id, { id = it }, "${stringResource(R.string.email)} / ${stringResource(R.string.phone_number)}", KeyboardType.Email)
    SignInField(pw, { pw = it }, stringResource(R.string.password), KeyboardType.Password)
    // The password rule is shown as text only; nothing on this screen checks it.
    Text(stringResource(R.string.password_rule), color = P.textMuted)
    SignInButton(stringResource(R.string.send_code), !busy) { model.register(name.trim(), id.trim(), pw) }
}

@Composable
fun VerifyScreen(model: BrivanoModel, state: UiState, busy: Boolean) = SignInColumn {
    var code by rememberSaveable { mutableStateOf("") }
    Text(stringResource(R.string.code_sent_to, state.verifyTarget), color = P.textMuted)
    // The code survives recreation and is trimmed before it is checked.
    SignInField(code, { code = it }, stringResource(R.string.code_label), KeyboardType.Number)
    // Whole seconds left, rounded up, so the countdown ends on 1 and then offers the resend.
    val left = ((state.verifySentAt + RESEND_WAIT_MS - state.now + 999) / 1000).coerceIn(0, 60).toInt()
    // With verifySentAt 0 and now 58,500, the formula gives (1,500 + 999) / 1000 = 2, so the
    // screen shows 2. At now 60,000 it gives 999 / 1000 = 0, so the resend button appears. A now
    // before the send time caps at 60, and this changes only when state.now does.
    if (left > 0) Text(stringResource(R.string.resend_in, left), color = P.textSoft)
    else TextButton(onClick = { model.resendCode() }, enabled = !busy) { Text(stringResource(R.string.resend_code), color = P.accentText) }
    // The same screen finishes both a registration and a device confirmation. verifyDevice only
    // picks the label, and model.verify runs in both cases.
    val finish = if (state.verifyDevice) R.string.finish_device_confirm else R.string.finish_register
    SignInButton(stringResource(finish), !busy) { model.verify(code.trim()) }
}
