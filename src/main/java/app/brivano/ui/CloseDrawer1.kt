/*
 * Starts the drawer's suspending close in the given scope and returns without waiting for it.
 */
package app.brivano.ui

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun closeDrawer1(scope: CoroutineScope, drawerState: DrawerState) {
    scope.launch { drawerState.close() }
}
