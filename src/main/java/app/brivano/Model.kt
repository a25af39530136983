/*
 * Builds Me profiles from JSON with defaults, reads optional strings and ISO-8601 timestamps as
 * nullable values, and unwraps payloads that may hold gzip data behind a four-byte marker.
 */
package app.brivano

import android.graphics.Bitmap
import android.graphics.BitmapFactory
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
    deleteGesture = o.optString("delete_gesture", "double"),
    publicKeyB64 = o.optNullable("identity_public_key"),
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

// 超过这些上限就不发：图片（压缩后）、文件、打包前的负载。
internal const val MAX_IMAGE_BYTES = 2 * IMAGE_SOFT_LIMIT
internal const val MAX_FILE_BYTES = 4 * 1024 * 1024
internal const val MAX_PAYLOAD_BYTES = 16 * 1024 * 1024

// 长边缩到 MAX_IMAGE_SIDE 以内，JPEG 质量逐级下调到不超过 IMAGE_SOFT_LIMIT（最低 30）；读不出图返回 null。
internal fun encodeImage(raw: ByteArray): ByteArray? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    var sample = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_IMAGE_SIDE) sample *= 2
    val decoded = BitmapFactory.decodeByteArray(raw, 0, raw.size, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
    val scale = minOf(1f, MAX_IMAGE_SIDE.toFloat() / maxOf(decoded.width, decoded.height))
    val bmp = if (scale >= 1f) decoded else Bitmap.createScaledBitmap(
        decoded, (decoded.width * scale).toInt().coerceAtLeast(1), (decoded.height * scale).toInt().coerceAtLeast(1), true)
    var quality = 90
    while (true) {
        val out = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()
        if (out.size <= IMAGE_SOFT_LIMIT || quality <= 30) return out
        quality -= 10
    }
}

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
            check(out.size() <= MAX_PAYLOAD_BYTES) { "payload too large" }
        }
    }
    return out.toByteArray()
}
