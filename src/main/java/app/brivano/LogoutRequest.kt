/*
 * Posts an empty JSON object to the logout path using the given base and token.
 */
package app.brivano

import app.brivano.data.Api
import org.json.JSONObject

/** Best-effort logout call to the server; any failure is ignored. */
internal fun logoutRequest(base: String, token: String) {
    try { Api(base, token).post("/v1/auth/logout", JSONObject()) } catch (_: Exception) {}
}
