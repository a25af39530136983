/*
 * Builds Me profiles from JSON with defaults, reads optional strings and ISO-8601 timestamps as
 * nullable values, and unwraps payloads that may hold gzip data behind a four-byte marker.
 */
package app.brivano

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.util.zip.GZIPInputStream
import org.json.JSONObject

// 运行时唯一后端地址。
const val FIXED_BASE_URL = "https://chat.example/brivano"

/**
 * id is required and getString throws when it is missing; disappear_seconds defaults to 30 and
 * delete_gesture defaults to "double".
 */
internal fun parseMe(o: JSONObject): Me = Me(
    id = o.getString("id"),
    email = o.optNullable("email"),
    phone = o.optNullable("phone"),
    displayName = o.optString("display_name"),
    disappearSeconds = o.optInt("disappear_seconds", 30),
    gesture = o.optString("delete_gesture", "double"),
    identityPublicKey = o.optNullable("identity_public_key"),
)

/**
 * Treats a missing key, JSON null and a blank string all as null.
 */
internal fun JSONObject.optNullable(key: String): String? =
    if (!has(key) || isNull(key)) null else optString(key).ifBlank { null }

/**
 * Expects an ISO-8601 instant string, because Instant.parse throws on any other format.
 */
internal fun JSONObject.optEpoch(key: String): Long? =
    if (!has(key) || isNull(key)) null else Instant.parse(getString(key)).toEpochMilli()

private const val MAX_IMAGE_SIDE = 1280

// 图片软上限（字节）。
private const val IMAGE_SOFT_LIMIT = 300 * 1024

internal val PAYLOAD_MAGIC = byteArrayOf('S'.code.toByte(), 'X'.code.toByte(), 'Z'.code.toByte(), '2'.code.toByte())

// 带 PAYLOAD_MAGIC 前缀则解压其后的 gzip 数据，否则原样返回。
internal fun unpackPayload(plain: ByteArray): ByteArray {
    // Input shorter than the marker, or not starting with it, is returned unchanged.
    if (plain.size < PAYLOAD_MAGIC.size || !plain.copyOfRange(0, PAYLOAD_MAGIC.size).contentEquals(PAYLOAD_MAGIC)) return plain
    val out = ByteArrayOutputStream()
    GZIPInputStream(ByteArrayInputStream(plain, PAYLOAD_MAGIC.size, plain.size - PAYLOAD_MAGIC.size)).use { g ->
        val buf = ByteArray(16384)
        while (true) {
            val n = g.read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
            // Throws IllegalStateException once the decompressed output passes 16 MiB.
            check(out.size() <= 16 * 1024 * 1024) { "payload too large" }
        }
    }
    return out.toByteArray()
}
