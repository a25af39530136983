package app.brivano.ui

import app.brivano.data.LockType

/** 锁屏流程：校验当前锁或设置新锁 */
sealed class LockFlow {
    /** 校验当前锁 */
    data class Verify(val action: LockAction) : LockFlow()
    /** 设置新锁 */
    data class Setup(val type: LockType, val pinLength: Int, val gridSize: Int) : LockFlow()
}
