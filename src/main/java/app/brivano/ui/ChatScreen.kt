/*
 * The chat room: a header (back, the friend's remark or name, the e2e badge, call and remark
 * buttons), the messages oldest first in bubbles, and the input bar (text, image, file, hold to
 * talk). Each bubble shows its burn state; tapping a bubble reports the tap count to the model,
 * which deletes per the delete gesture.
 */
package app.brivano.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import app.brivano.BrivanoModel
import app.brivano.ChatMessage
import app.brivano.Friend
import app.brivano.R
import app.brivano.UiState
import app.brivano.crypto.remainingSeconds

@Composable
internal fun ChatScreen(model: BrivanoModel, state: UiState, onSelect: (Friend) -> Unit) {
    // Without a chat friend, nothing is drawn.
    val friend = state.chatFriend ?: return
    val listState = rememberLazyListState()
    // The image shown enlarged. When it is not null, the full-screen dialog below opens.
    var enlarged by remember { mutableStateOf<ImageBitmap?>(null) }
    // null: not recording; else the cancel flag of the hold-to-talk gesture.
    var holding by remember { mutableStateOf<Boolean?>(null) }
    // 有新消息时滚到最新一条。
    LaunchedEffect(state.messages.lastOrNull()?.id) {
        // Keyed on the last message id, so a new message, or the deletion of the latest one, jumps
        // to the end without animation. Removing an older message leaves the scroll alone.
        if (state.messages.isNotEmpty()) listState.scrollToItem(state.messages.size - 1)
    }
    // The Box lets RecordingOverlay draw on top of the whole column.
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().background(P.surface).padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { model.back() }, colors = chatTextButtonColors()) { Text(stringResource(R.string.back)) }
                Column(Modifier.weight(1f)) {
                    Text(model.displayNameOf(friend), color = P.text, style = MaterialTheme.typography.titleMedium,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(stringResource(R.string.e2e_badge), color = P.accentText, style = MaterialTheme.typography.labelSmall)
                }
                TextButton(onClick = { model.startCall() }, colors = chatTextButtonColors()) { Text(stringResource(R.string.voice_call)) }
                TextButton(onClick = { onSelect(friend) }, colors = chatTextButtonColors()) { Text(stringResource(R.string.remark_button)) }
            }
            // The placeholder takes the same weight as the list, so the input bar stays at the
            // bottom.
            if (state.messages.isEmpty()) {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Text(stringResource(R.string.no_messages), color = P.textMuted)
                }
            } else {
                LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState,
                    contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // A message counts as mine when its sender id equals state.me's id. With me
                    // null, none do.
                    items(state.messages, key = { it.id }) { m ->
                        MessageItem(model, state, m, m.senderId == state.me?.id) { enlarged = it }
                    }
                }
            }
            // When recording, holding takes the cancel flag; when not, it becomes null, which
            // hides the overlay.
            InputBar(model) { h, cancel -> holding = if (h) cancel else null }
        }
        holding?.let { RecordingOverlay(it) }
    }
    // The dialog fills the screen, and a tap on the black area or a back press closes it.
    enlarged?.let { bmp ->
        Dialog(onDismissRequest = { enlarged = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Box(Modifier.fillMaxSize().background(Color.Black).clickable { enlarged = null }, contentAlignment = Alignment.Center) {
                Image(bmp, stringResource(R.string.image_enlarged_desc), Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            }
        }
    }
}

@Composable
private fun MessageItem(model: BrivanoModel, state: UiState, msg: ChatMessage, mine: Boolean, onEnlarge: (ImageBitmap) -> Unit) {
    val density = LocalDensity.current
    val tail = 6.dp
    // The bubble shape works in pixels and is rebuilt only when the side or the density changes.
    // The tail width is added to the padding on the tail side, 18 dp in all, so the content clears
    // the tail.
    val shape = remember(mine, density) { with(density) { BubbleShape(mine, 12.dp.toPx(), tail.toPx()) } }
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
        Box(
            Modifier.widthIn(max = 300.dp).clip(shape).background(if (mine) P.accentSoft else P.bubbleTheirs, shape)
                // 点一下 / 点两下：交给模型按删除手势判断。
                .pointerInput(msg.id) {
                    // Because a double tap is also detected, a single tap is reported only after
                    // the double-tap timeout, so a double tap sends 2 alone and not 1 followed by
                    // 2.
                    detectTapGestures(onTap = { model.onMessageTap(msg, 1) }, onDoubleTap = { model.onMessageTap(msg, 2) })
                }
                .padding(start = if (mine) 12.dp else 12.dp + tail, end = if (mine) 12.dp + tail else 12.dp, top = 8.dp, bottom = 8.dp),
        ) {
            MessageBody(model, state, msg, onEnlarge)
        }
        // A null result shows the "starts after read" text; otherwise the seconds left are shown.
        val left = remainingSeconds(msg.readAt, msg.ttl, state.now)
        Row(Modifier.padding(horizontal = 8.dp, vertical = 2.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val small = MaterialTheme.typography.labelSmall
            // The peer-unread warning appears only on my own messages that have no readAt.
            if (mine && msg.readAt == null) Text(stringResource(R.string.unread_by_peer), color = P.warn, style = small)
            Text(if (left != null) stringResource(R.string.destroy_in, left) else stringResource(R.string.starts_after_read),
                color = P.textSoft, style = small)
        }
    }
}

@Composable
private fun MessageBody(model: BrivanoModel, state: UiState, msg: ChatMessage, onEnlarge: (ImageBitmap) -> Unit) {
    when (msg.kind) {
        "text" -> Text(msg.text.orEmpty(), color = P.text)
        "image" -> {
            // Decoded once per message id. decodeByteArray gives null for bytes it cannot read,
            // and missing data also gives null, so both show the unavailable text.
            val bmp = remember(msg.id) {
                msg.data?.let { runCatching { BitmapFactory.decodeByteArray(it, 0, it.size) }.getOrNull() }?.asImageBitmap()
            }
            if (bmp == null) Text(stringResource(R.string.image_unavailable), color = P.textMuted)
            else Image(bmp, stringResource(R.string.image_zoom_desc),
                Modifier.sizeIn(maxWidth = 220.dp, maxHeight = 260.dp).clickable { onEnlarge(bmp) })
        }
        "file" -> Column {
            Text(msg.name.orEmpty(), color = P.text)
            TextButton(onClick = { model.openFile(msg) }, colors = chatTextButtonColors()) { Text(stringResource(R.string.open_file)) }
        }
        "voice" -> Column {
            // The duration is loaded once per message id, and any failure leaves it null, so no
            // length is shown.
            var ms by remember(msg.id) { mutableStateOf<Int?>(null) }
            LaunchedEffect(msg.id) { ms = runCatching { voiceDurationOf(model, msg) }.getOrNull() }
            val busy = state.transcriptBusyId == msg.id
            val transcript = state.transcripts[msg.id]
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { model.playVoice(msg) }, colors = chatTextButtonColors()) { Text(stringResource(R.string.play_voice)) }
                // Shown only when positive and rounded to the nearest second: 1499 ms shows "0:01"
                // and 1500 ms shows "0:02".
                ms?.takeIf { it > 0 }?.let { Text(mmss((it + 500) / 1000), color = P.textMuted) }
                // The button is disabled while this message is being transcribed. Once a
                // transcript exists, its label offers to transcribe again.
                TextButton(onClick = { model.transcribe(msg) }, enabled = !busy, colors = chatTextButtonColors()) {
                    Text(stringResource(when {
                        busy -> R.string.transcribing
                        transcript != null -> R.string.retranscribe
                        else -> R.string.transcribe
                    }))
                }
            }
            transcript?.let { Text(it, color = P.text) }
        }
        // text = status, name = seconds
        "call" -> Column {
            // Any status other than completed or missed reads as canceled. Seconds that are
            // missing or not a number show as 0:00.
            Text(when (msg.text) {
                "completed" -> stringResource(R.string.call_completed, mmss(msg.name?.toIntOrNull() ?: 0))
                "missed" -> stringResource(R.string.call_missed)
                else -> stringResource(R.string.call_canceled)
            }, color = P.text)
            TextButton(onClick = { model.startCall() }, colors = chatTextButtonColors()) { Text(stringResource(R.string.call_callback)) }
        }
        else -> Text(stringResource(R.string.cannot_decrypt), color = P.textMuted)
    }
}

@Composable
private fun InputBar(model: BrivanoModel, onHolding: (Boolean, Boolean) -> Unit) {
    // rememberSaveable keeps the input mode and the draft text across configuration changes.
    var voice by rememberSaveable { mutableStateOf(false) }
    var text by rememberSaveable { mutableStateOf("") }
    // A cancelled pick gives a null uri, and nothing is sent.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { model.sendImage(it) } }
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { model.sendFile(it) } }
    Column(Modifier.fillMaxWidth().background(P.surface).padding(horizontal = 8.dp, vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { voice = !voice }, colors = chatTextButtonColors()) {
                Text(stringResource(if (voice) R.string.switch_to_keyboard else R.string.switch_to_voice))
            }
            if (voice) {
                HoldToTalkArea(model, onHolding, Modifier.weight(1f))
            } else {
                OutlinedTextField(text, { text = it }, label = { Text(stringResource(R.string.text_label)) },
                    maxLines = 4, colors = chatFieldColors(), modifier = Modifier.weight(1f))
                // The draft is sent as typed, then cleared. The button stays disabled while the
                // draft is empty or only whitespace.
                TextButton(onClick = { model.sendText(text); text = "" }, enabled = text.isNotBlank(),
                    colors = chatTextButtonColors()) { Text(stringResource(R.string.send)) }
            }
        }
        Row {
            // The MIME filters limit the image picker to images; the file picker accepts any type.
            TextButton(onClick = { pickImage.launch("image/*") }, colors = chatTextButtonColors()) { Text(stringResource(R.string.pick_image)) }
            TextButton(onClick = { pickFile.launch("*/*") }, colors = chatTextButtonColors()) { Text(stringResource(R.string.pick_file)) }
        }
    }
}

/** 按住说话区：没有麦克风权限时申请，被拒则提示 need_mic。 */
@Composable
private fun HoldToTalkArea(model: BrivanoModel, onHolding: (Boolean, Boolean) -> Unit, modifier: Modifier) {
    val context = LocalContext.current
    // A denial is reported through model.note with the translated need_mic text. A grant does
    // nothing here.
    val mic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) model.note(model.tr(R.string.need_mic))
    }
    // The pointer handler is keyed only on model and threshold and lives across recompositions, so
    // these lambdas are read through updated state. hasMic checks the permission afresh on each
    // call.
    val hasMic = rememberUpdatedState({
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    })
    val request = rememberUpdatedState({ mic.launch(Manifest.permission.RECORD_AUDIO) })
    val holding = rememberUpdatedState(onHolding)
    // pressed drives the background colour and is changed by holdToTalk.
    val pressed = remember { mutableStateOf(false) }
    // 80 dp is converted to pixels for the current density. The pointer handler restarts whenever
    // this value changes.
    val threshold = with(LocalDensity.current) { 80.dp.toPx() }
    Box(
        modifier.height(48.dp).clip(RoundedCornerShape(8.dp)).background(if (pressed.value) P.accentSoft else P.surfaceSoft)
            .pointerInput(model, threshold) { awaitEachGesture { holdToTalk(model, threshold, hasMic, request, pressed, holding) } },
        contentAlignment = Alignment.Center,
    ) {
        Text(stringResource(R.string.hold_to_talk), color = P.text)
    }
}

@Composable
private fun RecordingOverlay(cancel: Boolean) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(Modifier.background(P.panel, RoundedCornerShape(16.dp)).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(stringResource(R.string.recording_hint), color = P.text, style = MaterialTheme.typography.titleMedium)
            // With cancel set, the send hints are replaced by the release-to-cancel warning in the
            // danger colour.
            if (cancel) {
                Text(stringResource(R.string.release_to_cancel), color = P.danger)
            } else {
                Text(stringResource(R.string.release_to_send), color = P.accentText)
                Text(stringResource(R.string.slide_up_to_cancel), color = P.textMuted)
            }
        }
    }
}
