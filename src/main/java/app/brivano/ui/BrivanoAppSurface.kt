/*
 * Lays out the app's root screen: a full-size surface with a navigation drawer around the main
 * content, and a remark dialog, call overlay and lock overlay stacked above it. Login status comes
 * from the UI state's token and current screen. It gates the drawer swipe and a one-time
 * notification permission request. Back presses close the drawer first and otherwise step the
 * model back.
 */
package app.brivano.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Surface
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat

import app.brivano.Friend
import app.brivano.Screen
import app.brivano.BrivanoModel
import app.brivano.UiState
import app.brivano.data.AppLockGate

@Composable
internal fun BrivanoAppSurface(
    palette: Palette,
    model: BrivanoModel,
    state: State<UiState>,
    context: Context,
    appearance: MutableState<Appearance>,
    language: MutableState<String>,
) {
    Surface(modifier = Modifier.fillMaxSize(), color = palette.bg) {
        val scope = rememberCoroutineScope()
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            val drawerState = rememberDrawerState(DrawerValue.Closed)
            // Null means no dialog. MainBody sets a friend through remarkTarget, and the dialog clears
            // it on dismiss or after saving through the model.
            val remarkState = remember { mutableStateOf<Friend?>(null) }
            var remarkTarget by remarkState
            // The grant result is ignored, so the request is only fired and nothing reacts to the
            // answer.
            val notifyPermission = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestPermission(),
            ) { }
            // Stops a second launch while this state stays remembered, even when the effect below
            // reruns.
            var notifyAsked by remember { mutableStateOf(false) }
            val lockShowing by AppLockGate.locked.collectAsState()

            // A token alone is not enough. On Login, Register or Verify the user counts as logged
            // out, so the drawer swipe and the permission prompt stay off.
            val loggedIn = state.value.token.isNotBlank()
                    && state.value.screen != Screen.Login
                    && state.value.screen != Screen.Register
                    && state.value.screen != Screen.Verify

            // On Login or Chats with the drawer closed, this handler is disabled and back falls
            // through to the activity's default handling.
            BackHandler(enabled = drawerState.isOpen || (state.value.screen != Screen.Login && state.value.screen != Screen.Chats)) {
                if (drawerState.isOpen) closeDrawer(scope, drawerState) else model.back()
            }
            // Keyed on login, screen and lock. After login with the lock showing, nothing happens.
            // Once the lock clears, the effect reruns and asks, unless the screen is ServerGate.
            LaunchedEffect(loggedIn, state.value.screen, lockShowing) {
                if (loggedIn && !lockShowing && state.value.screen != Screen.ServerGate) {
                    // POST_NOTIFICATIONS is a runtime permission only from API 33 on.
                    if (!notifyAsked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        notifyAsked = true
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                                != PackageManager.PERMISSION_GRANTED
                        ) {
                            notifyPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                        }
                    }
                }
            }
            ModalNavigationDrawer(
                drawerState = drawerState,
                gesturesEnabled = loggedIn && state.value.screen == Screen.Chats,
                drawerContent = {
                    DrawerBody(palette, drawerState, loggedIn, context, scope, model, state)
                },
            ) {
                MainBody(
                    state = state,
                    palette = palette,
                    model = model,
                    context = context,
                    remarkTarget = remarkState,
                    appearance = appearance,
                    language = language,
                )
            }
            remarkTarget?.let { f ->
                RemarkDialog(
                    friend = f,
                    current = state.value.remarks[f.id],
                    onDismiss = { remarkTarget = null },
                    onConfirm = { text ->
                        model.setRemark(f.id, text)
                        remarkTarget = null
                    },
                )
            }
            // Later Box children draw on top, so the lock overlay, placed last, covers calls,
            // dialogs and the drawer.
            CallOverlay(model, state.value)
            AppLockOverlay(model)
        }
    }
}
