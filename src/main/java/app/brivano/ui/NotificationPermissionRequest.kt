/*
 * Prompts for notification permission once a logged-in user reaches the unlocked chat list on API
 * 33 or later. A flag owned by the caller limits this to a single prompt.
 */
package app.brivano.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import app.brivano.Screen
import app.brivano.UiState

/** Asks once for POST_NOTIFICATIONS on API 33+ when the chat list is shown while logged in and unlocked. */
@Composable
internal fun RequestNotificationPermissionOnBrivanoHome(
    loggedIn: Boolean,
    baseContext: Context,
    notifyPermission: ManagedActivityResultLauncher<String, Boolean>,
    lockShowing: State<Boolean>,
    state: State<UiState>,
    notifyAsked: MutableState<Boolean>,
) {
    // The check reruns when login, the lock overlay or the screen changes. notifyAsked is not a
    // key, so setting it does not restart the effect.
    LaunchedEffect(loggedIn, lockShowing.value, state.value.screen) {
        if (loggedIn && !lockShowing.value && state.value.screen == Screen.Chats && !notifyAsked.value &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(baseContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // The flag is set whatever the user answers, so no later key change prompts again
            // while this state lives.
            notifyAsked.value = true
            notifyPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
