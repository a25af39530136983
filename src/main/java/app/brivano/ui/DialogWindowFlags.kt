/*
 * Marks a Compose dialog's window secure against screenshots and stretches it to fill the screen.
 */
package app.brivano.ui

import android.view.View
import android.view.WindowManager
import androidx.compose.ui.window.DialogWindowProvider

// 解锁/校验密码这类 Dialog 窗口：加 FLAG_SECURE（禁止截屏/录屏），
// 再把窗口撑满屏（默认是按内容大小居中的小框）。
fun applyDialogWindowFlags(view: View) {
    // Does nothing unless the view's parent provides a dialog window.
    val window = (view.parent as? DialogWindowProvider)?.window ?: return
    // The mask equals the flag, so only FLAG_SECURE is set and other window flags stay as they are.
    window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
    window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
}
