/*
 * Immutable snapshot of one call's phase, peer, audio toggles, timing and end-of-call details,
 * replaced whole on each change.
 */
package app.brivano.call

import app.brivano.Friend

data class CallState(
    val phase: CallPhase = CallPhase.Idle,
    val callId: String = "",
    val peer: Friend? = null,
    val muted: Boolean = false,
    val speaker: Boolean = false,
    val connectedAt: Long = 0,
    val endedBanner: String? = null,
    val endedDurationSec: Int = 0,
    val fxNote: String? = null,
    /** true=我主动打出的呼叫（等对方接听）；false=来电（待我接）。 */
    val isOutgoing: Boolean = false,
)
