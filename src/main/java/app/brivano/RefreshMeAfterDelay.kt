/*
 * Both checks read state after the delay, so changes made during the wait count.
 */
package app.brivano

import kotlinx.coroutines.delay

/** After 15 s, retry refreshMe if there is still a token but no profile loaded. */
suspend fun BrivanoModel.refreshMeAfterDelay() {
    delay(15_000L)
    if (_state.value.token.isBlank()) return
    if (_state.value.me == null) refreshMe()
}
