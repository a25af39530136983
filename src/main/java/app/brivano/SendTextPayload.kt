/*
 * Packs trimmed text into a version-1 JSON text payload and sends the bytes.
 */
package app.brivano

import org.json.JSONObject

suspend fun sendTextPayload(model: BrivanoModel, trimmed: String) {
    model.sendBytes(model.packPayload(JSONObject().put("v", 1).put("kind", "text").put("text", trimmed)))
}
