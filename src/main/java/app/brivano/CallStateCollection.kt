/*
 * Copies each emitted call state into UI state and clears the ring notification for any phase but
 * Incoming.
 */
package app.brivano

import android.app.Application
import app.brivano.call.CallController
import app.brivano.call.CallPhase
import app.brivano.call.CallState
import app.brivano.notify.Notifier
import kotlinx.coroutines.flow.update

/** Call state -> UI. Cancel the inbound ring notification once the call leaves Incoming. */
suspend fun BrivanoModel.collectCallState(controller: CallController) {
    controller.state.collect { cs: CallState ->
        _state.update { it.copy(call = cs) }
        // Runs on every such emission, not only when leaving Incoming.
        if (cs.phase != CallPhase.Incoming) {
            Notifier.cancelIncomingCall(getApplication<Application>())
        }
    }
}
