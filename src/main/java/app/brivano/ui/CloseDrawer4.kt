/*
 * Fire-and-forget drawer close: the coroutine runs in the scope while this function returns at
 * once.
 */
package app.brivano.ui

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun closeDrawer4(scope: CoroutineScope, drawerState: DrawerState) {
    scope.launch { drawerState.close() }
}
