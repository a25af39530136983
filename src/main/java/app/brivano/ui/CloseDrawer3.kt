/*
 * Closes the drawer without suspending the caller. Cancelling the scope stops the close.
 */
package app.brivano.ui

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun closeDrawer3(scope: CoroutineScope, drawerState: DrawerState) {
    scope.launch { drawerState.close() }
}
