package app.brivano.call

/**
 * Lists four phases a call can be in, from Idle to InCall.
 */
enum class CallPhase { Idle, Outgoing, Incoming, InCall }
