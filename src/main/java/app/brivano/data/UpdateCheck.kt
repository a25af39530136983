/*
 * Asks the relay for the latest version (GET /v1/app/latest); available holds it when newer than
 * the installed one, else null (also on any failure).
 */
package app.brivano.data

import android.content.Context
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

object UpdateCheck {
    data class Info(val version: String, val pageUrl: String, val apkUrl: String)

    private val _available = MutableStateFlow<Info?>(null)
    val available: StateFlow<Info?> = _available.asStateFlow()

    /**
     * The network call and parsing run on the IO dispatcher, and the result is then published. A
     * blank or missing token is passed to Api as is.
     */
    suspend fun check(context: Context) {
        val info = withContext(Dispatchers.IO) {
            try {
                val token = context.getSharedPreferences("brivano.session", Context.MODE_PRIVATE).getString("token", null)
                val o = Api(Api.baseUrl(context), token).get("/v1/app/latest")
                Info(o.optString("version"), o.optString("page_url"), o.optString("apk_url"))
                    .takeIf { isNewer(it.version, currentVersion(context)) }
            } catch (e: Exception) {
                // Rethrowing cancellation lets a cancelled caller stay cancelled; every other
                // failure becomes a null result.
                if (e is CancellationException) throw e
                null // 失败时不打扰用户
            }
        }
        /**
         * This is written on every check, so a failed or not-newer result clears an offer left
         * from an earlier check.
         */
        _available.value = info
    }

    /**
     * Falls back to "0" when the lookup throws or the version name is null or blank, so any
     * candidate with a nonzero part counts as newer.
     */
    fun currentVersion(context: Context): String =
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull()
            ?.ifBlank { null } ?: "0"

    /** 点分数字比较：1.10.0 > 1.9.3，缺的段为 0。 */
    internal fun isNewer(candidate: String, current: String): Boolean {
        // Each dot-separated part keeps only its leading digits, and a part with none becomes 0:
        // "1.2-beta" gives [1, 2] and "x.3" gives [0, 3].
        fun parts(v: String) = v.trim().split('.').map { it.takeWhile(Char::isDigit).toLongOrNull() ?: 0L }
        val a = parts(candidate)
        val b = parts(current)
        // The shorter list is padded with zeros. For "1.10" against "1.9.3", index 1 compares 10
        // with 9, so the result is true; equal versions run through every index and return false.
        for (i in 0 until maxOf(a.size, b.size)) {
            val d = a.getOrElse(i) { 0L }.compareTo(b.getOrElse(i) { 0L })
            if (d != 0) return d > 0
        }
        return false
    }
}
