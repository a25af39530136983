/*
 * JSON over HTTP to the relay; blocking (call on Dispatchers.IO). 2xx -> parsed body ({} if empty),
 * else ApiException; network failures stay IOException. The companion owns the base-URL setting.
 */
package app.brivano.data

import android.content.Context
import app.brivano.FIXED_BASE_URL
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 非 2xx：message 为中继的 "error" 文本，没有时为 "HTTP <code>"。 */
class ApiException(val status: Int, message: String) : RuntimeException(message)

class Api(base: String, private val token: String? = null) {
    private val base = base.trim().trimEnd('/')

    fun get(path: String): JSONObject = call("GET", path, null)
    fun post(path: String, body: JSONObject): JSONObject = call("POST", path, body)
    fun patch(path: String, body: JSONObject): JSONObject = call("PATCH", path, body)
    fun delete(path: String): JSONObject = call("DELETE", path, null)

    private fun call(method: String, path: String, body: JSONObject?): JSONObject {
        val url = (base + path).toHttpUrlOrNull() ?: throw IOException("bad relay address: $base")
        val req = Request.Builder().url(url)
            .method(method, body?.toString()?.toRequestBody(JSON))
            .apply { if (!token.isNullOrBlank()) header("Authorization", "Bearer $token") }
            .build()
        http.newCall(req).execute().use { r ->
            val text = r.body?.string().orEmpty()
            val obj = if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrNull()
            if (!r.isSuccessful) {
                throw ApiException(r.code, obj?.optString("error")?.ifBlank { null } ?: "HTTP ${r.code}")
            }
            return obj ?: throw IOException("HTTP ${r.code}: not JSON")
        }
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
        private val http = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).callTimeout(90, TimeUnit.SECONDS).build()

        private fun prefs(c: Context) = c.getSharedPreferences("brivano.session", Context.MODE_PRIVATE)

        /** 中继地址设置；未设置时为 FIXED_BASE_URL，末尾的 '/' 去掉。 */
        fun baseUrl(context: Context): String =
            (prefs(context).getString("base_url", null)?.trim()?.ifBlank { null } ?: FIXED_BASE_URL).trimEnd('/')

        fun setBaseUrl(context: Context, url: String) {
            prefs(context).edit().putString("base_url", url.trim().trimEnd('/')).apply()
        }

        fun hasBaseUrl(context: Context): Boolean = !prefs(context).getString("base_url", null).isNullOrBlank()
    }
}
