/*
 * Runs a lock flow with two stages inside a full-screen box: it first verifies the current secret,
 * then sets up a new one. The stage and the setup targets are remembered per request, so a new
 * request resets them, and each target falls back to the stored AppLock config. Cancelling at any
 * stage reports failure.
 */
package app.brivano.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.brivano.data.AppLock
import app.brivano.data.AppLockGate
import app.brivano.data.LockType

@Composable
internal fun LockFlowContent(
    request: LockFlowRequest,
    userId: String,
    onFinished: (success: Boolean) -> Unit,
    context: Context,
) {
    Box(modifier = Modifier.fillMaxSize().background(P.bg), contentAlignment = Alignment.TopStart) {
        // setup 阶段的目标参数（从 request 初始化，校验通过/换类型后更新）
        var setupType by remember(request) { mutableStateOf(request.targetType ?: AppLock.config(context, userId).type) }
        var setupLen by remember(request) { mutableStateOf(request.targetPinLength ?: AppLock.config(context, userId).pinLength) }
        var setupGrid by remember(request) { mutableStateOf(request.targetGrid ?: AppLock.config(context, userId).gridSize) }
        // Reassigning the stage recomposes into the other branch of the when below.
        var stage by remember(request) { mutableStateOf(request.flow) }
        // A local val allows smart casts to Verify or Setup, which a delegated var does not.
        val cur = stage
        // 取消：关闭
        val cancel = { onFinished(false) }
        when (cur) {
            is LockFlow.Verify -> {
                VerifyCurrent(userId = userId, onCancel = cancel, onVerified = {
                    val cfg = AppLock.config(context, userId)
                    when (cur.action) {
                        // Disable needs no setup stage, so the flow ends here with success.
                        LockAction.Disable -> { AppLock.disable(context, userId); onFinished(true) }
                        LockAction.Change -> {
                            // The setup values are reloaded from the stored config, and request
                            // targets are ignored, so the new secret keeps the same kind.
                            setupType = cfg.type; setupLen = cfg.pinLength; setupGrid = cfg.gridSize
                            stage = LockFlow.Setup(cfg.type, cfg.pinLength, cfg.gridSize)
                        }
                        LockAction.SwitchType -> {
                            // If the stored type is Pin and the target is Gesture, setup runs for
                            // Gesture, while length and grid keep their initial values.
                            val t = request.targetType ?: cfg.type
                            setupType = t
                            stage = LockFlow.Setup(t, setupLen, setupGrid)
                        }
                        LockAction.ChangeLength -> {
                            setupType = LockType.Pin; setupLen = request.targetPinLength ?: cfg.pinLength
                            stage = LockFlow.Setup(LockType.Pin, setupLen, setupGrid)
                        }
                        LockAction.ChangeGrid -> {
                            setupType = LockType.Gesture; setupGrid = request.targetGrid ?: cfg.gridSize
                            stage = LockFlow.Setup(LockType.Gesture, setupLen, setupGrid)
                        }
                    }
                })
            }
            is LockFlow.Setup -> {
                // This is re-read on each composition, and the keep-on-lock option is offered only
                // before the lock is enabled.
                val firstSetup = !AppLock.config(context, userId).enabled // 尚未启用 → 首次设置
                SetupSecret(type = cur.type, pinLength = cur.pinLength, gridSize = cur.gridSize,
                    allowKeepOnLock = firstSetup, onCancel = cancel, onSetupDone = { secret ->
                        AppLock.setSecret(context, userId, cur.type, secret, cur.pinLength, cur.gridSize)
                        AppLock.setCurrentUser(context, userId)
                        AppLockGate.markUnlocked() // 刚设置完 = 已验证（密钥直接由用户选定，免再校验）
                        onFinished(true)
                    })
            }
        }
    }
}
