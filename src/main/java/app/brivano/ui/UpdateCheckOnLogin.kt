/*
 * Calls UpdateCheck.check each time loggedIn becomes true, including at first composition. A
 * logout does nothing.
 */
package app.brivano.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import app.brivano.data.UpdateCheck

/** Runs the update check once the user is logged in. */
@Composable
internal fun UpdateCheckOnLogin(loggedIn: Boolean, baseContext: Context) {
    LaunchedEffect(loggedIn) {
        if (loggedIn) {
            UpdateCheck.check(baseContext)
        }
    }
}
