/*
 * Runs backgroundPull, catching and discarding any exception it throws.
 */
package app.brivano

internal suspend fun BrivanoModel.pullInBackground() {

    runCatching { backgroundPull() }
}
