/*
 * Shows a full-screen unlock view for one user. It loads that user's lock config into state and
 * passes it to UnlockContent. Its callbacks reload the config, open the gate after a successful
 * unlock, or reset the lock and log the user out.
 */
package app.brivano.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.brivano.R
import app.brivano.BrivanoModel
import app.brivano.data.AppLock
import app.brivano.data.AppLockGate

/** 解锁屏内容；吞掉点击，避免穿透到下层界面。 */
@Composable
fun AppLockOverlayContent(context: Context, userId: String, model: BrivanoModel, localized: Context) {
    // remember keeps this snapshot across recompositions, so it changes only when onRefresh
    // reloads it.
    var cfg by remember { mutableStateOf(AppLock.config(context, userId)) }
    // The empty click handler with no indication eats taps without showing a ripple.
    Box(
        Modifier
            .fillMaxSize()
            .background(P.bg)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.TopStart,
    ) {
        // In the forgot path, AppLockGate.evaluate runs after the reset request and logout, so it
        // sees the state they leave behind.
        UnlockContent(
            userId,
            cfg,
            onRefresh = { cfg = AppLock.config(context, userId) },
            onUnlocked = {
                AppLockGate.markUnlocked()
                model.setUiVisible(true)
            },
            onForgotLogout = {
                AppLock.requestReset(context, userId)
                model.logout()
                model.note(localized.getString(R.string.lock_forgot_login_hint))
                AppLockGate.evaluate(context)
            },
        )
    }
}
