/*
 * Builds the drawer panel: it collects the available-update flow, reads the current user's name
 * from the UI state, reruns checkForUpdate when the drawer or login state changes, and passes all
 * of this to DrawerContent with four action callbacks. Each callback launches the drawer close in
 * the given scope, then navigates through the model or logs out.
 */
package app.brivano.ui

import android.content.Context
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import app.brivano.Screen
import app.brivano.BrivanoModel
import app.brivano.UiState
import app.brivano.data.UpdateCheck
import kotlinx.coroutines.CoroutineScope

// 侧边抽屉面板：更新提示 + 账户 + 邀请 + 接受 + 设置 + 退出。
// 每个动作先关闭抽屉，再切换页面。
@Composable
fun DrawerBody(
    p: Palette,
    drawerState: DrawerState,
    loggedIn: Boolean,
    context: Context,
    scope: CoroutineScope,
    model: BrivanoModel,
    ui: State<UiState>,
) {
    ModalDrawerSheet(drawerContainerColor = p.panel) {
        // ----- 检测应用更新 -----
        val updateInfo by UpdateCheck.available.collectAsState()
        // Keyed on both values, so the check restarts whenever either changes; opening and then
        // closing the drawer runs it twice.
        LaunchedEffect(drawerState.isOpen, loggedIn) { checkForUpdate(loggedIn, context) }
        // With no user loaded, the name falls back to an empty string instead of null.
        val displayName = ui.value.me?.displayName ?: ""
        val version = UpdateCheck.currentVersion(context)
        // closeDrawer only starts the close in a launched coroutine, so the navigation call runs at
        // once without waiting for the close animation to finish.
        DrawerContent(
            displayName = displayName,
            updateInfo = updateInfo,
            version = version,
            onInvite = { closeDrawer(scope, drawerState); model.go(Screen.Invite) },
            onAcceptInvite = { closeDrawer(scope, drawerState); model.go(Screen.Accept) },
            onSettings = { closeDrawer(scope, drawerState); model.go(Screen.Settings) },
            onLogout = { closeDrawer(scope, drawerState); model.logout() },
        )
    }
}
