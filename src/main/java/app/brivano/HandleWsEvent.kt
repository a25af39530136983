/*
 * Logs the event kind, hands events with both kind and payload to applyEvent, then pulls;
 * runCatching catches and drops any exception.
 */
package app.brivano

import android.util.Log
import org.json.JSONObject

/** Apply a single websocket event (already parsed) to local state. */
internal suspend fun BrivanoModel.handleWsEvent(event: JSONObject) {
    runCatching {
        Log.i("BrivanoCall", "ws event kind=${event.optString("kind")}")
        if (event.has("kind") && event.has("payload")) {
            applyEvent(event)
        }
        // Always re-pull, whether or not the event was applied.
        pull()
    }
}
