/*
 * Runs a hold-to-talk gesture: a press starts recording on the model, dragging up toggles a cancel
 * state reported to the overlay callback, and the finally block always ends the recording and
 * resets the UI state.
 */
package app.brivano.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import app.brivano.ChatMessage
import app.brivano.BrivanoModel

// 按住说话：手指按住开始录、提起发送，手指向上滑出 thresholdPx 为「取消」态，提起时丢弃录音。
// 录音期间回调 currentOnHolding（按住中，是否取消）以展示浮层。没有麦克风权限时只发起权限请求。
//
// 各回调经 State 读取当前值，避免停留在首次组合时捕获的旧 lambda。
internal suspend fun AwaitPointerEventScope.holdToTalk(
    model: BrivanoModel,
    thresholdPx: Float,
    currentHasMic: State<() -> Boolean>,
    currentRequest: State<() -> Unit>,
    pressed: MutableState<Boolean>,
    currentOnHolding: State<(Boolean, Boolean) -> Unit>,
) {
    val down = awaitFirstDown()
    // Consuming the down keeps other pointer handlers from also acting on this press.
    down.consume()
    if (!currentHasMic.value()) {
        currentRequest.value()
        return
    }
    pressed.value = true
    var cancel = false
    currentOnHolding.value(true, false)
    model.beginRecord()
    var released = false
    try {
        while (true) {
            val event = awaitPointerEvent()
            // If the tracked pointer vanishes from the event, the loop exits with released still
            // false, so the recording is discarded.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            // An upward drag gives a negative delta: with thresholdPx 100, moving from y 500 to
            // 380 gives -120, which is below -100, so the state is cancel.
            val nowCancel = (change.position.y - down.position.y) < -thresholdPx
            if (nowCancel != cancel) {
                cancel = nowCancel
                currentOnHolding.value(true, cancel)
            }
            change.consume()
            if (!change.pressed) { released = true; break }
        }
    } finally {
        // 提起（或手势被取消/以其它方式结束）：取消态或手势没走到正常提起则丢弃，否则发送。
        model.endRecord(released && !cancel)
        pressed.value = false
        currentOnHolding.value(false, false)
    }
}

/** 语音消息时长（毫秒）。*/
internal suspend fun voiceDurationOf(model: BrivanoModel, msg: ChatMessage): Int =
    model.voiceDurationMs(msg)
