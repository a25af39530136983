/*
 * Gets the dialog window that hosts this Compose view, blocks screenshots and fills the screen;
 * does nothing if the parent is not a DialogWindowProvider.
 */
package app.brivano.ui

import android.view.View
import androidx.compose.ui.window.DialogWindowProvider

/** 对话框窗口级 `FLAG_SECURE`，拦截截屏/录屏，并让窗口铺满全屏。 */
internal fun View.setDialogWindowFlags() {
    (parent as? DialogWindowProvider)?.window?.apply {
        // The mask equals the flag, so only FLAG_SECURE is set and other window flags stay as they
        // are.
        setFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE, android.view.WindowManager.LayoutParams.FLAG_SECURE)
        setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, android.view.WindowManager.LayoutParams.MATCH_PARENT)
    }
}
