/*
 * Provides the harness the UI tests share: each test gets a fresh relay stub, a fresh app runtime,
 * and MainActivity launched against the stub under Robolectric. startRelay runs before and stopAll
 * after each test, and launch must be called before anything reads model or state through the UI.
 * signUpInApp and befriend build the usual starting point: a registered app user on Chats with one
 * friend. Peer acts as the other party directly over the relay's HTTP and WebSocket API, using its
 * own key pair to seal and open payloads the way the app does. waitFor idles the main looper while
 * it polls, so work posted from background threads completes.
 */
package app.brivano

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.util.Base64
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.brivano.crypto.BrivanoBox
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.cancel
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import relay.RelayStub

/** Runs the relay stand-in and MainActivity against it; a peer is driven over the relay's API. */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    /**
     * The activity is launched by ActivityScenario rather than by a compose rule, so the rule is
     * created empty and attaches to whatever is showing.
     */
    @get:Rule val compose = createEmptyComposeRule()
    lateinit var relay: RelayStub
    lateinit var base: String
    var scenario: ActivityScenario<MainActivity>? = null
    val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * The model is fetched from the BrivanoRuntime singleton each time it is read, so tests see
     * the same instance MainActivity uses.
     */
    val model: BrivanoModel get() = BrivanoRuntime.model(app)
    val state: UiState get() = model.state.value

    @Before fun startRelay() {
        // Clears the runtime's cached instance by reflection, so each test gets a new model and no
        // state leaks from the previous test.
        BrivanoRuntime::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(BrivanoRuntime, null)
        // Granted up front, so the chat list's permission prompt does not land among the started activities that tests read.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        relay = RelayStub()
        // start returns the stub's base URL, which the app and every Peer use.
        base = relay.start()
    }

    @After fun stopAll() {
        // Closes the activity before cancelling the model's scope, then stops the relay, so
        // nothing in the app is still calling a relay that has gone away.
        scenario?.close()
        model.appScope.cancel()
        relay.shutdown()
    }

    fun launch(intent: Intent? = null, setUrl: Boolean = true) {
        // commit writes synchronously, so the URL is stored before the activity reads it at
        // startup; passing setUrl = false leaves it unset, which opens the server gate.
        if (setUrl) app.getSharedPreferences("brivano.session", Context.MODE_PRIVATE).edit().putString("base_url", base).commit()
        // Any intent that is passed keeps its action and data but is retargeted at MainActivity.
        scenario = ActivityScenario.launch((intent ?: Intent()).setClass(app, MainActivity::class.java))
    }

    fun tr(id: Int, vararg a: Any) = model.tr(id, *a)
    // Main-looper posts from other threads (call ops) run while waiting, as on a device.
    fun waitFor(ms: Long = 15_000, cond: () -> Boolean) = compose.waitUntil(ms) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    /**
     * Matches substrings and accepts any number of nodes, unlike onNodeWithText, which needs
     * exactly one.
     */
    fun waitText(s: String) = waitFor { compose.onAllNodesWithText(s, substring = true).fetchSemanticsNodes().isNotEmpty() }
    fun click(id: Int) = compose.onNodeWithText(tr(id)).performClick()

    /** Signs the app's user up through the model as MainActivity builds it; lands on Chats. */
    fun signUpInApp(email: String = "me@b.test", name: String = "Me") {
        launch()
        model.register(name, email, "password1")
        waitFor { state.screen == Screen.Verify }
        model.verify(relay.lastCode(email)!!)
        // Also waits for me, because Chats can show before the profile has loaded and later
        // helpers read state.me.
        waitFor { state.screen == Screen.Chats && state.me != null }
    }

    /** Signs up a peer and makes it the app user's friend. */
    fun befriend(): Peer {
        val peer = Peer("peer@b.test", "Peer")
        // The invite is sent from the app, and the relay records the link it would send to that
        // address.
        model.sendInvite(peer.email)
        waitFor { relay.lastInvite(peer.email) != null }
        // The invite code is the last path segment of the link.
        peer.post("/v1/invites/accept", JSONObject().put("code", relay.lastInvite(peer.email)!!.substringAfterLast('/')))
        waitFor { state.friends.any { it.id == peer.id } }
        return peer
    }

    /**
     * Constructing a Peer registers and verifies an account on the relay at once, so the relay
     * must already be running.
     */
    inner class Peer(val email: String, name: String) {
        /**
         * The peer's own identity key pair, used for sealing and opening messages and for call
         * keys.
         */
        val secret = BrivanoBox.generateSecret()
        val pub: String = Base64.encodeToString(BrivanoBox.publicKey(secret), Base64.NO_WRAP)
        var token = ""
        val id: String
        val frames = LinkedBlockingQueue<JSONObject>()
        init {
            post("/v1/auth/register", JSONObject().put("email", email).put("display_name", name).put("password", "password1"))
            // Each peer verifies with a random device id and uploads its public key.
            val r = post("/v1/auth/register/verify", JSONObject().put("target", email).put("code", relay.lastCode(email))
                .put("device_id", UUID.randomUUID().toString()).put("identity_public_key", pub))
            token = r.getString("token")
            id = r.getJSONObject("user").getString("id")
        }

        fun call(method: String, path: String, body: JSONObject?): JSONObject {
            val rb = body?.toString()?.toRequestBody("application/json".toMediaType())
            val req = Request.Builder().url(base + path).method(method, rb).header("Authorization", "Bearer $token").build()
            // A blank body parses as an empty object; the status code is not checked, so callers
            // see whatever JSON the relay returned.
            return http.newCall(req).execute().use { JSONObject(it.body!!.string().ifBlank { "{}" }) }
        }
        fun post(path: String, body: JSONObject) = call("POST", path, body)
        fun get(path: String) = call("GET", path, null)

        /** Seals a payload for the app's user as the app would, and posts it. */
        fun send(payload: JSONObject, ttl: Int = 30): String {
            val meId = state.me!!.id
            // Reads the key of the peer's first friend, so this relies on the app user being that
            // friend.
            val mePub = Base64.decode(get("/v1/friends").getJSONArray("friends").getJSONObject(0).getString("identity_public_key"), Base64.NO_WRAP)
            val id = UUID.randomUUID().toString()
            // Seals with the peer's secret to the app user's key, binding the message id, both
            // user ids and the ttl, as the app does.
            val s = BrivanoBox.seal(secret, mePub, id, this.id, meId, ttl, payload.toString().toByteArray())
            post("/v1/messages", JSONObject().put("id", id).put("recipient_id", meId).put("ttl", ttl)
                .put("nonce", Base64.encodeToString(s.nonce, Base64.NO_WRAP)).put("ciphertext", Base64.encodeToString(s.ciphertext, Base64.NO_WRAP)))
            return id
        }

        /** The payloads of the app user's messages to this peer, opened with the peer's secret. */
        fun received(): List<JSONObject> {
            val arr = get("/v1/messages").getJSONArray("messages")
            val mePub = Base64.decode(get("/v1/friends").getJSONArray("friends").getJSONObject(0).getString("identity_public_key"), Base64.NO_WRAP)
            // Drops the peer's own messages, so only what the app sent is opened.
            return (0 until arr.length()).map { arr.getJSONObject(it) }.filter { it.getString("sender_id") != id }.map {
                // For these messages the app user is the sender and this peer the recipient, so
                // the app user's key is passed as the sender key.
                val plain = BrivanoBox.openFor(secret, mePub, BrivanoBox.publicKey(secret), it.getString("id"), it.getString("sender_id"), id,
                    it.getInt("ttl"), Base64.decode(it.getString("nonce"), Base64.NO_WRAP), Base64.decode(it.getString("ciphertext"), Base64.NO_WRAP))
                // The opened bytes may be a packed payload; unpackPayload turns them back into
                // JSON text.
                JSONObject(String(unpackPayload(plain)))
            }
        }

        fun socket(): WebSocket = http.newWebSocket(
            Request.Builder().url(base.replace("http", "ws") + "/v1/ws").header("Authorization", "Bearer $token").build(),
            object : WebSocketListener() {
                // Frames are queued so the test thread can wait for them in order.
                override fun onMessage(webSocket: WebSocket, text: String) { frames.add(JSONObject(text)) }
            })

        fun nextCallFrame(op: String): JSONObject {
            while (true) {
                // Each poll waits up to 15 seconds, and frames of other types or ops are dropped
                // while searching.
                val f = frames.poll(15, TimeUnit.SECONDS) ?: error("no $op frame")
                if (f.optString("type") == "call" && f.getString("op") == op) return f
            }
        }
    }

    /**
     * One client shared by all peers and tests.
     */
    companion object { val http = OkHttpClient() }
}
