/*
 * Maintains one authenticated signaling WebSocket to the server's /v1/ws endpoint. Each text frame
 * is decoded as JSON and routed to the call-event callback or the server-event callback, and
 * outgoing call signals are encoded as JSON. connect() must run before send() can deliver
 * anything; it resets the flags and the open-wait deferred so each attempt starts clean. The close
 * and failure paths share the same shutdown steps.
 */
package app.brivano.call

import android.util.Log
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

// Owns the signaling WebSocket for one call. Signals are sent over this one socket; the
// client's ping interval keeps it alive while the call is quiet.
//
// OkHttp callbacks are forwarded through [onEvent] / [onClosed] / [onOpen] / [onServerEvent].
// [awaitOpen] suspends until the socket is ready. [dead] is set on the first failure OR close
// and only cleared by the next [connect].
class CallSocket(
    private val baseUrl: String,
    private val token: String,
    private val onEvent: (op: String, from: String, callId: String, body: String) -> Unit,
    private val onClosed: () -> Unit,
    private val onOpen: () -> Unit = {},
    private val onServerEvent: (JSONObject) -> Unit = {},
) {
    private var ws: WebSocket? = null
    private val open = AtomicBoolean(false)
    private val dead = AtomicBoolean(false)
    // Replaced by each connect(); callbacks complete whichever deferred is current when they fire.
    private var openWait = CompletableDeferred<Boolean>()

    fun connect() {
        dead.set(false)
        open.set(false)
        openWait = CompletableDeferred()
        val root = baseUrl.trim().trimEnd('/')
        val wsBase = when {
            root.startsWith("https://") -> "wss://" + root.removePrefix("https://")
            root.startsWith("http://") -> "ws://" + root.removePrefix("http://")
            else -> root // already ws:// / wss://
        }
        val url = "$wsBase/v1/ws"
        val req = Request.Builder().url(url).header("Authorization", "Bearer $token").build()
        ws = http.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                open.set(true); openWait.complete(true)
                Log.i(TAG, "ws open")
                onOpen()
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Malformed JSON or a throwing callback is caught here, so onMessage returns
                // normally.
                runCatching {
                    val v = JSONObject(text)
                    when {
                        // A frame with type call is routed as a call event even if it also has
                        // kind; missing fields become empty strings.
                        v.optString("type") == "call" -> onEvent(
                            v.optString("op"), v.optString("from"),
                            v.optString("call_id"), v.optString("body"),
                        )
                        v.has("kind") -> onServerEvent(v)
                        else -> Log.d(TAG, "ws ignore unknown frame")
                    }
                }
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // complete() on an already completed deferred does nothing, so a close after a
                // successful open leaves that true result intact.
                open.set(false); dead.set(true); openWait.complete(false)
                Log.w(TAG, "ws closed code=$code")
                onClosed()
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, resp: Response?) {
                open.set(false); dead.set(true); openWait.complete(false)
                Log.w(TAG, "ws failure: ${t.message}")
                onClosed()
            }
        })
    }

    // Suspend until the socket is open, dead, or `timeoutMs` elapses; true only if it opened.
    suspend fun awaitOpen(timeoutMs: Long): Boolean {
        // These fast paths skip waiting when the state is already known.
        if (open.get()) return true
        if (dead.get()) return false
        // A timeout yields null, which the == true comparison turns into false.
        return withTimeoutOrNull(timeoutMs) { openWait.await() } == true
    }

    // Send one signaling frame. Returns false if there is no socket or the frame was not queued.
    fun send(op: String, to: String, callId: String, body: String = ""): Boolean {
        val s = ws ?: return false
        val f = JSONObject().put("type", "call").put("op", op).put("to", to)
            .put("call_id", callId).put("body", body).toString()
        // OkHttp returns false when the frame cannot be enqueued, for example once the socket is
        // closing.
        val ok = s.send(f)
        if (!ok) Log.w(TAG, "ws send dropped op=$op")
        return ok
    }

    // Graceful close; marks the socket `dead`.
    fun close() {
        // Flags are set before closing so isOpen and isConnecting report false at once; clearing
        // ws makes send() return false afterwards.
        open.set(false); dead.set(true); openWait.complete(false)
        ws?.close(1000, "bye"); ws = null
    }

    val isOpen: Boolean get() = open.get()
    // True only between connect() and the first open, close or failure.
    val isConnecting: Boolean get() = ws != null && !open.get() && !dead.get()

    companion object {
        private const val TAG = "BrivanoCall"

        // 60 s ping keeps a quiet call socket alive; no read timeout.
        private val http = OkHttpClient.Builder()
            .pingInterval(60, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build()
    }
}
