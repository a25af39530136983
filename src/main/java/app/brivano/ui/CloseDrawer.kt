/*
 * Starts the drawer's suspending close in the given scope and returns at once, before the
 * animation finishes. Cancelling the scope stops the close.
 */
package app.brivano.ui

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun closeDrawer(scope: CoroutineScope, drawerState: DrawerState) {
    scope.launch { drawerState.close() }
}
