package app.brivano.ui

import app.brivano.data.LockType

/** 触发锁屏流程 */
class LockFlowRequest(
    val flow: LockFlow,
    val targetType: LockType? = null,   // SwitchType 时的目标类型
    val targetPinLength: Int? = null,   // ChangeLength 时的目标位数
    val targetGrid: Int? = null,        // ChangeGrid 时的目标九宫格
)
