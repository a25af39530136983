/*
 * Launches the call-record post on appScope and returns without waiting for it.
 */
package app.brivano

import kotlinx.coroutines.launch

/** Post a call record for the given peer. */
fun BrivanoModel.recordCall(peer: Friend, status: String, seconds: Int, outgoing: Boolean) {
    appScope.launch { postCallRecord(peer, status, seconds, outgoing) }
}
