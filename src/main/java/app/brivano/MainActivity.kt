package app.brivano

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import app.brivano.data.AppLockGate
import app.brivano.notify.Notifier
import app.brivano.ui.BrivanoApp

class MainActivity : ComponentActivity() {
    /**
     * The model is fetched from BrivanoRuntime on first use, once the application exists.
     */
    private val model: BrivanoModel by lazy { BrivanoRuntime.model(application) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and blanks the recent-apps preview.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE,
        )
        applyIncomingCallWake(intent) // 来电所启动：点亮屏 + 盖过锁屏
        consumeInvite(intent)
        setContent { BrivanoApp(model) }
    }

    override fun onStart() {
        super.onStart()
        AppLockGate.onForeground(applicationContext)
        // 应用锁锁定时界面不算可见
        model.setUiVisible(!AppLockGate.locked.value)
        // The notification service starts only when a non-blank token exists.
        if (model.state.value.token.isNotBlank()) Notifier.ensureService(this)
    }

    override fun onStop() {
        // Skipped on rotation, so a config change does not count as leaving the app.
        if (!isChangingConfigurations) AppLockGate.onBackground()
        model.setUiVisible(false)
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see the newest one.
        setIntent(intent)
        applyIncomingCallWake(intent)
        consumeInvite(intent)
    }

    // 收到 brivano://invite/<token> 链接 → 记下待处理的邀请
    private fun consumeInvite(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.scheme == "brivano" && uri.host == "invite") {
            uri.lastPathSegment?.let { model.setPendingInvite(it) }
        }
    }

    /** 来电所启动：锁屏上也显示界面，并短暂持有唤醒锁把屏幕点亮。 */
    private fun applyIncomingCallWake(intent: Intent?) {
        if (intent == null || !intent.getBooleanExtra(Notifier.EXTRA_INCOMING_CALL, false)) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        }
        try {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            @Suppress("DEPRECATION")
            val wl = pm.newWakeLock(
                PowerManager.FULL_WAKE_LOCK or
                    PowerManager.ACQUIRE_CAUSES_WAKEUP or
                    PowerManager.ON_AFTER_RELEASE,
                "brivano:incoming"
            )
            // Times out after 3000 ms but is released right away; ON_AFTER_RELEASE keeps the
            // screen lit briefly after release.
            wl.acquire(3000)
            wl.release()
        } catch (_: Exception) { /* 唤醒锁失败时忽略 */ }
    }
}
