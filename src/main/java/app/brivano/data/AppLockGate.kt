/*
 * Whether the lock screen covers the app: onForeground locks on a cold start or a return from the
 * background when the current user has a lock enabled.
 */
package app.brivano.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object AppLockGate {
    private val _locked = MutableStateFlow(false)
    val locked: StateFlow<Boolean> = _locked.asStateFlow()

    @Volatile private var started = false
    @Volatile private var wasInBackground = false

    fun onForeground(ctx: Context) {
        val cold = !started
        started = true
        if ((cold || wasInBackground) && lockEnabled(ctx)) _locked.value = true
        wasInBackground = false
    }

    fun onBackground() { wasInBackground = true }

    fun markUnlocked() { _locked.value = false }

    /** 重新读取：无当前用户或未开启锁 → 解锁；否则保持原状。 */
    fun evaluate(ctx: Context) { if (!lockEnabled(ctx)) _locked.value = false }

    private fun lockEnabled(ctx: Context): Boolean =
        AppLock.currentUser(ctx)?.let { AppLock.config(ctx, it).enabled } ?: false
}
