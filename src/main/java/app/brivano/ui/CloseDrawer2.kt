/*
 * Launches the drawer close in the supplied scope and returns before the animation finishes.
 */
package app.brivano.ui

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun closeDrawer2(scope: CoroutineScope, drawerState: DrawerState) {
    scope.launch { drawerState.close() }
}
