/*
 * The chat list: friends by their latest chat, each with its remark or name, a preview of the last
 * message and the unread badge. A tap opens the chat, a long press hands the friend to onSelect
 * (the remark dialog). With no friends it offers the invite action.
 */
package app.brivano.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.brivano.BrivanoModel
import app.brivano.ChatMessage
import app.brivano.Friend
import app.brivano.R
import app.brivano.UiState
import app.brivano.data.LocalNotes

@Composable
internal fun ChatList(model: BrivanoModel, state: UiState, onSelect: (Friend) -> Unit, onInvite: () -> Unit) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.recent_chats), style = MaterialTheme.typography.titleLarge, color = P.text)
        // With no friends, the hint and the invite button are shown, and return@Column skips the
        // list entirely.
        if (state.friends.isEmpty()) {
            Text(stringResource(R.string.no_friends), color = P.textMuted)
            Button(onClick = onInvite, colors = chatButtonColors()) { Text(stringResource(R.string.invite_friend)) }
            return@Column
        }
        // 最近聊过的在前；没聊过的排在后面。
        val sorted = state.friends.sortedByDescending { state.lastChatAt[it.id] ?: 0L }
        // sortedByDescending is stable, so friends with equal times, including every never-chatted
        // one counted as 0, keep their order from state.friends.
        LazyColumn(Modifier.fillMaxSize()) {
            // Rows are keyed by friend id, so each row keeps its identity when the order changes.
            items(sorted, key = { it.id }) { f ->
                ChatRow(model.displayNameOf(f), previewText(state.previews[f.id]), state.unread[f.id] ?: 0,
                    onClick = { model.openChat(f) }, onLongClick = { onSelect(f) })
                HorizontalDivider(color = P.divider)
            }
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ChatRow(name: String, preview: String, unread: Int, onClick: () -> Unit, onLongClick: () -> Unit) {
    // A tap opens the chat, and a long press hands the friend to onSelect.
    Row(
        Modifier.fillMaxWidth().combinedClickable(onClick = onClick, onLongClick = onLongClick).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text column takes all the width left beside the badge, so long names and previews
        // are cut with an ellipsis instead of pushing the badge away.
        Column(Modifier.weight(1f)) {
            Text(name, color = P.text, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(preview, color = P.textMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // No badge at 0 or below. unreadLabel caps the text, so 150 shows as "99+".
        if (unread > 0) {
            Box(Modifier.background(P.badge, RoundedCornerShape(10.dp)).padding(horizontal = 7.dp, vertical = 2.dp)) {
                Text(LocalNotes.unreadLabel(unread), color = P.onBadge, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/** 最后一条消息的预览：文本原样，其它类型用占位文字。 */
@Composable
private fun previewText(m: ChatMessage?): String = when (m?.kind) {
    // With no last message the preview is empty, and a text message whose text is null also gives
    // "". Kinds not listed fall to the undecryptable placeholder.
    null -> ""
    "text" -> m.text.orEmpty()
    "image" -> stringResource(R.string.preview_image)
    "voice" -> stringResource(R.string.preview_voice)
    "file" -> stringResource(R.string.preview_file)
    "call" -> stringResource(R.string.preview_call)
    else -> stringResource(R.string.preview_undecryptable)
}
