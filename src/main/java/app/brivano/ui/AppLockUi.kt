/*
 * The app lock's screens: the overlay that covers the app while AppLockGate is locked, the unlock
 * and verify pages, and the two-step setup of a new PIN or gesture. All share one PIN pad and one
 * gesture grid (gesturePadDrag); a gesture is stored and checked as AppLock.gestureSecret(cells).
 */
package app.brivano.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.brivano.BrivanoModel
import app.brivano.R
import app.brivano.data.AppLock
import app.brivano.data.AppLockGate
import app.brivano.data.LockConfig
import app.brivano.data.LockType
import kotlinx.coroutines.delay

/** 锁定时盖住整个应用的安全全屏对话框；返回键与点外部都不能关闭。 */
@Composable
fun AppLockOverlay(model: BrivanoModel) {
    // Collected as state, so a change in the gate recomposes this and shows or removes the dialog.
    val locked by AppLockGate.locked.collectAsState()
    val ctx = LocalContext.current
    // The current user is looked up only while locked. With no current user the dialog is not
    // shown, even when the gate is locked.
    val userId = if (locked) AppLock.currentUser(ctx) else null
    if (userId != null) {
        // An empty dismiss callback, together with disabled back-press and outside-tap dismissal,
        // leaves the dialog up until locked turns false or no current user is found.
        Dialog({}, DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false, usePlatformDefaultWidth = false)) {
            val view = LocalView.current
            // SideEffect runs after each successful composition of the dialog content, so the
            // flags are applied to the dialog's own window through its view every time.
            SideEffect { applyDialogWindowFlags(view) }
            // The dialog's own context would drop the in-app language, so the caller's one is kept.
            CompositionLocalProvider(LocalContext provides ctx) {
                AppLockOverlayContent(ctx.applicationContext, userId, model, localized = ctx)
            }
        }
    }
}

/**
 * A wrong attempt calls onRefresh, and success calls onUnlocked. The prompt is null here, so the
 * line under the title shows only an error or the wait countdown.
 */
@Composable
fun UnlockContent(userId: String, cfg: LockConfig, onRefresh: () -> Unit, onUnlocked: () -> Unit, onForgotLogout: () -> Unit) {
    // Nothing stored to check against (lock turned off meanwhile): let the user in.
    LaunchedEffect(cfg.enabled) { if (!cfg.enabled) onUnlocked() }
    val title = if (cfg.type == LockType.Pin) R.string.lock_unlock_pin_title else R.string.lock_unlock_gesture_title
    CheckSecret(userId, cfg, title, null, onWrong = onRefresh, onOk = onUnlocked) {
        TextButton(onForgotLogout) { Text(stringResource(R.string.lock_forgot), color = P.accentText) }
    }
}

/**
 * Used to confirm the present secret. Wrong attempts do nothing beyond what CheckSecret does, but
 * they still feed its wait countdown.
 */
@Composable
internal fun VerifyCurrent(userId: String, onCancel: () -> Unit, onVerified: () -> Unit) {
    val ctx = LocalContext.current
    // The config is read once per userId, so a change stored while this screen is open is not
    // picked up until userId changes.
    val cfg = remember(userId) { AppLock.config(ctx, userId) }
    val prompt = if (cfg.type == LockType.Pin) R.string.lock_verify_pin else R.string.lock_verify_gesture
    CheckSecret(userId, cfg, R.string.lock_verify_title, prompt, onWrong = {}, onOk = onVerified) {
        TextButton(onCancel) { Text(stringResource(R.string.cancel), color = P.textMuted) }
    }
}

/** allowKeepOnLock: there is no such option in this app, so it changes nothing. */
@Composable
internal fun SetupSecret(
    type: LockType, pinLength: Int, gridSize: Int, allowKeepOnLock: Boolean,
    onCancel: () -> Unit, onSetupDone: (String) -> Unit,
) {
    val pin = type == LockType.Pin
    // first holds the secret from step one. It and err reset when the lock type, PIN length or
    // grid size changes, so switching kind during setup starts over.
    var first by remember(type, pinLength, gridSize) { mutableStateOf<String?>(null) }
    var err by remember(type, pinLength, gridSize) { mutableStateOf<Int?>(null) }
    val prompt = when {
        first == null -> if (pin) R.string.lock_enter_pin else R.string.lock_draw_gesture
        else -> if (pin) R.string.lock_enter_pin_again else R.string.lock_draw_gesture_again
    }
    LockPage(stringResource(if (first == null) R.string.lock_step_set else R.string.lock_step_confirm),
        err?.let { stringResource(it) } ?: stringResource(prompt), err != null) {
        // resetKey is first, so the pad or grid clears whenever step one is stored or dropped.
        // Input stays enabled because setup has no lockout.
        SecretInput(type, pinLength, gridSize, true, first) { secret, count ->
            when {
                // PinPad reports only complete entries, so the length check matters only for
                // gestures. A gesture shorter than 4 cells is refused at either step without
                // losing first.
                !pin && count < 4 -> err = R.string.lock_gesture_short
                first == null -> { first = secret; err = null }
                // On a match the stored string form is handed over: the PIN digits or
                // AppLock.gestureSecret of the cells.
                first == secret -> onSetupDone(secret)
                // 两次不一致：从头再来
                else -> { first = null; err = if (pin) R.string.lock_mismatch_pin else R.string.lock_mismatch_gesture }
            }
        }
        TextButton(onCancel) { Text(stringResource(R.string.cancel), color = P.textMuted) }
    }
}

/** Checks the stored secret; after repeated misses it refuses input while AppLock.waitSeconds counts down. */
@Composable
private fun CheckSecret(
    userId: String, cfg: LockConfig, title: Int, prompt: Int?,
    onWrong: () -> Unit, onOk: () -> Unit, bottom: @Composable () -> Unit,
) {
    val ctx = LocalContext.current
    // err, tries and wait are not keyed, so they keep their values across attempts for as long as
    // this composable stays.
    var err by remember { mutableStateOf<Int?>(null) }
    var tries by remember { mutableIntStateOf(0) }
    var wait by remember { mutableIntStateOf(0) }
    // Runs once at first composition, so a lockout left from earlier shows at once, and again
    // after each miss. It polls AppLock.waitSeconds every second and writes each value into wait
    // until it is 0 or less.
    LaunchedEffect(tries) {
        while (true) {
            wait = AppLock.waitSeconds(ctx, userId)
            if (wait <= 0) break
            delay(1000)
        }
    }
    // The countdown wins over the error, and the error wins over the prompt. With none of them,
    // msg is null and LockPage shows an empty line.
    val msg = if (wait > 0) stringResource(R.string.lock_wait, wait) else (err ?: prompt)?.let { stringResource(it) }
    LockPage(stringResource(title), msg, wait > 0 || err != null) {
        // Input is refused while wait is above zero. tries is the reset key, so the pad or grid
        // clears after every miss but not after a success.
        SecretInput(cfg.type, cfg.pinLength, cfg.gridSize, wait <= 0, tries) { secret, _ ->
            if (AppLock.verify(ctx, userId, secret)) onOk() else {
                err = if (cfg.type == LockType.Pin) R.string.lock_pin_wrong else R.string.lock_gesture_wrong
                // Raising tries both clears the input and restarts the countdown effect above, so
                // any wait that AppLock now imposes shows at once.
                tries++
                onWrong()
            }
        }
        bottom()
    }
}

@Composable
private fun LockPage(title: String, msg: String?, isErr: Boolean, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().background(P.bg).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = MaterialTheme.typography.headlineSmall, color = P.text)
        // A null message still takes a line, so the pad does not jump when an error appears.
        Text(msg ?: "", color = if (isErr) P.danger else P.textMuted)
        content()
    }
}

/** PIN pad or gesture grid; onDone gets the secret and how many digits/cells made it. */
@Composable
private fun SecretInput(type: LockType, pinLength: Int, gridSize: Int, enabled: Boolean, resetKey: Any?, onDone: (String, Int) -> Unit) {
    // The PIN buttons and the gesture pointer handler keep a callback that outlives
    // recompositions. Going through this state makes them call the latest onDone, for example the
    // one in SetupSecret that sees the current value of first.
    val cb by rememberUpdatedState(onDone)
    // A PIN is reported with its digit count. A gesture is turned into its stored string form and
    // reported with its cell count.
    if (type == LockType.Pin) PinPad(pinLength, enabled, resetKey) { cb(it, it.length) }
    else GestureGrid(gridSize, enabled, resetKey) { cb(AppLock.gestureSecret(it), it.size) }
}

@Composable
private fun PinPad(len: Int, enabled: Boolean, resetKey: Any?, onDone: (String) -> Unit) {
    // Digits typed so far; cleared when resetKey or the PIN length changes.
    var typed by remember(resetKey, len) { mutableStateOf("") }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        repeat(len) { i -> Box(Modifier.size(12.dp).clip(CircleShape).background(if (i < typed.length) P.accent else P.border)) }
    }
    Text(stringResource(R.string.lock_digits, len), color = P.textSoft, style = MaterialTheme.typography.bodySmall)
    val colors = ButtonDefaults.buttonColors(containerColor = P.surfaceSoft, contentColor = P.text)
    // Four rows make a 3×4 pad: a space is an empty slot of button size, and '<' deletes the last
    // digit, which leaves 0 in the middle of the bottom row.
    listOf("123", "456", "789", " 0<").forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            row.forEach { k ->
                if (k == ' ') Spacer(Modifier.size(52.dp))
                else Button(
                    onClick = {
                        if (k == '<') typed = typed.dropLast(1)
                        else if (typed.length < len) {
                            // Digits past the PIN length are ignored.
                            typed += k
                            // The entry is copied and the pad cleared before onDone, so the dots
                            // are empty for the next try. With length 4, the fourth press sends
                            // "1234" and resets typed to "".
                            if (typed.length == len) { val s = typed; typed = ""; onDone(s) }
                        }
                    },
                    enabled = enabled, shape = CircleShape, colors = colors,
                    contentPadding = PaddingValues(0.dp), modifier = Modifier.size(52.dp),
                ) { Text(if (k == '<') "⌫" else k.toString(), style = MaterialTheme.typography.titleLarge) }
            }
        }
    }
}

@Composable
private fun GestureGrid(n: Int, enabled: Boolean, resetKey: Any?, onDone: (List<Int>) -> Unit) {
    // A new list is made whenever resetKey or n changes, and pointerInput is keyed on the list, so
    // the drag handler restarts with the fresh list.
    val selected = remember(resetKey, n) { mutableStateListOf<Int>() }
    // finger and done are shared with gesturePadDrag. finger is the pointer position used below
    // for the trailing line, and neither value is reset by resetKey.
    val finger = remember { mutableStateOf<Offset?>(null) }
    val done = remember { mutableStateOf(false) }
    val cb by rememberUpdatedState(onDone)
    val on = P.accent
    val off = P.border
    Canvas(
        // Own merge boundary, so the tag stays findable under the overlay's clickable box.
        Modifier.widthIn(max = 280.dp).fillMaxWidth().aspectRatio(1f).testTag("gesture_grid").semantics(mergeDescendants = true) {}
            .pointerInput(enabled, n, selected) { gesturePadDrag(enabled, selected, finger, done, n) { cb(it) } },
    ) {
        // The cells are square because aspectRatio(1f) makes the height match the width. c(i)
        // reads indices row by row: with n = 3, i = 5 is column 2, row 1, centred at (2.5, 1.5)
        // cell widths.
        val cell = size.width / n
        fun c(i: Int) = Offset(cell * (i % n + 0.5f), cell * (i / n + 0.5f))
        val w = 4.dp.toPx()
        // Lines join the selected cells in the order they were picked, and a further line runs
        // from the last one to the finger while a drag is under way.
        selected.zipWithNext { a, b -> drawLine(on, c(a), c(b), w) }
        finger.value?.let { f -> selected.lastOrNull()?.let { drawLine(on, c(it), f, w) } }
        // Each dot's radius is 12% of the cell width, drawn in the accent colour when selected.
        for (i in 0 until n * n) drawCircle(if (i in selected) on else off, cell * 0.12f, c(i))
    }
}
