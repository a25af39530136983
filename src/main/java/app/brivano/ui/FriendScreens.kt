/*
 * The friend screens: the remark dialog, inviting a friend by email or phone, and accepting an
 * invite code (prefilled from a brivano://invite link). Also the palette-coloured control colours
 * the chat screens share.
 */
package app.brivano.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.brivano.BrivanoModel
import app.brivano.Friend
import app.brivano.R

/**
 * Filled-button colours, also used by the settings and sign-in screens, so one change here
 * restyles all of them.
 */
@Composable
internal fun chatButtonColors() = ButtonDefaults.buttonColors(containerColor = P.accent, contentColor = P.onAccent)

@Composable
internal fun chatTextButtonColors() = ButtonDefaults.textButtonColors(contentColor = P.accentText)

/**
 * Focus moves the border and label from the muted colours to the accent ones. The text colour
 * stays the same in both states.
 */
@Composable
internal fun chatFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = P.text, unfocusedTextColor = P.text, cursorColor = P.accent,
    focusedBorderColor = P.accent, unfocusedBorderColor = P.border,
    focusedLabelColor = P.accentText, unfocusedLabelColor = P.textMuted,
)

/** 备注：预填当前备注；设置、清除（空串）或取消。 */
@Composable
internal fun RemarkDialog(friend: Friend, current: String?, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // Keyed on friend.id, so the field resets to the stored remark when the dialog shows a
    // different friend. For the same friend, a later change to current does not overwrite what is
    // being typed. A null remark starts the field empty.
    var text by remember(friend.id) { mutableStateOf(current.orEmpty()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = P.surface, titleContentColor = P.text, textContentColor = P.text,
        title = { Text(friend.displayName) },
        text = {
            OutlinedTextField(text, { text = it }, label = { Text(stringResource(R.string.remark_name)) },
                singleLine = true, colors = chatFieldColors(), modifier = Modifier.fillMaxWidth())
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(text.trim()) }, colors = chatTextButtonColors()) { Text(stringResource(R.string.set_remark)) }
        },
        dismissButton = {
            Row {
                // Clearing reuses onConfirm with an empty string, so the caller must treat "" as
                // "remove the remark". Set with only spaces also trims down to "". The dialog
                // never closes itself; the caller decides when to dismiss it.
                TextButton(onClick = { onConfirm("") }, colors = chatTextButtonColors()) { Text(stringResource(R.string.clear_remark)) }
                // Cancel and dismissing from outside both call onDismiss, so the caller sees no
                // difference between them.
                TextButton(onClick = onDismiss, colors = chatTextButtonColors()) { Text(stringResource(R.string.cancel)) }
            }
        },
    )
}

/** 邀请好友：邮箱或手机号 → send_invite；邀请码由模型写在信息行。 */
@Composable
internal fun InviteScreen(model: BrivanoModel, busy: Boolean) {
    // rememberSaveable keeps the typed address through rotation and activity recreation.
    var target by rememberSaveable { mutableStateOf("") }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        TextButton(onClick = { model.back() }, colors = chatTextButtonColors()) { Text(stringResource(R.string.back)) }
        Text(stringResource(R.string.invite_friend), style = MaterialTheme.typography.titleLarge, color = P.text)
        Text(stringResource(R.string.invite_friend_sub), color = P.textMuted)
        OutlinedTextField(target, { target = it },
            label = { Text(stringResource(R.string.email) + " / " + stringResource(R.string.phone)) },
            singleLine = true, colors = chatFieldColors(), modifier = Modifier.fillMaxWidth())
        // Disabled while busy or when the field is blank, so whitespace-only input never reaches
        // sendInvite. Surrounding spaces are trimmed before sending.
        Button(onClick = { model.sendInvite(target.trim()) }, enabled = !busy && target.isNotBlank(),
            colors = chatButtonColors(), modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.send_invite)) }
    }
}

/** 接受邀请：邀请码输入框，随 pendingInvite（链接带来的码）更新。 */
@Composable
internal fun AcceptScreen(model: BrivanoModel, pendingInvite: String?, busy: Boolean) {
    // Keyed on pendingInvite, so a code arriving from a new link replaces the field. Plain
    // remember, so after recreation typed edits are lost and the field falls back to
    // pendingInvite. A null pendingInvite gives an empty field.
    var code by remember(pendingInvite) { mutableStateOf(pendingInvite.orEmpty()) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        TextButton(onClick = { model.back() }, colors = chatTextButtonColors()) { Text(stringResource(R.string.back)) }
        Text(stringResource(R.string.accept_invite), style = MaterialTheme.typography.titleLarge, color = P.text)
        Text(stringResource(R.string.accept_invite_sub), color = P.textMuted)
        OutlinedTextField(code, { code = it }, label = { Text(stringResource(R.string.invite_code)) },
            singleLine = true, colors = chatFieldColors(), modifier = Modifier.fillMaxWidth())
        // Same guard as the invite button: the code is trimmed, and blank input or a busy model
        // keeps the button off.
        Button(onClick = { model.acceptInvite(code.trim()) }, enabled = !busy && code.isNotBlank(),
            colors = chatButtonColors(), modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.accept)) }
    }
}
