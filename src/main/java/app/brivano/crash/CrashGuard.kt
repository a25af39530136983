/*
 * Captures uncaught exceptions into scrubbed JSON files under the app's files directory and
 * uploads them on a later launch. install wraps the existing default handler: persist saves the
 * report first, then control passes to the previous handler, or the process is ended if there is
 * none. A daemon thread started by install runs uploadPending, which posts up to five saved
 * reports and deletes those the server accepted or rate-limited. scrub is the redaction step
 * applied to every stack before it is saved.
 */
package app.brivano.crash

import android.app.Application
import android.content.Context
import android.os.Build
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 客户端匿名闪退上报。
 *
 * 只采集:App 版本、Android 版本、机型、脱敏后的堆栈、发生时间。用默认未捕获异常
 * 处理器包住现有行为:本地落盘一份 => 下次启动顺手上报 => 再交给原有处理器,
 * 没有原有处理器就直接结束进程。
 *
 * 上报端点为 POST /v1/crash-reports,有令牌时带上 Authorization。发不出去就
 * 留在本地等下次。
 */
object CrashGuard {
    private const val PREFS = "brivano.crash"
    private const val DIR = "brivano-crashes"

    /** 装 handler + 启动时尝试补传上一次崩溃。 */
    fun install(app: Application) {
        // Read before replacing, so the new handler can chain to whatever was installed earlier.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            runCatching { persist(app, ex) }
            // Persisting runs first and its failures are swallowed, so the previous handler is
            // always reached.
            if (previous != null) previous.uncaughtException(thread, ex)
            else {
                // Without a previous handler the process is killed, then exitProcess(10) ends it.
                android.os.Process.killProcess(android.os.Process.myPid())
                exitProcess(10)
            }
        }
        // 冷启动后顺手把上次落盘的崩溃补传上去(发送失败的文件留着下次)。
        thread(name = "brivano-crash-upload", isDaemon = true) { runCatching { uploadPending(app) } }
    }

    private fun persist(ctx: Context, ex: Throwable) {
        val sw = StringWriter()
        ex.printStackTrace(PrintWriter(sw))
        val trace = scrub(sw.toString())
        val dir = File(ctx.filesDir, DIR).apply { mkdirs() }
        // The name carries the millisecond time, which uploadPending sorts on.
        val file = File(dir, "crash-${System.currentTimeMillis()}.json")
        val payload = JSONObject().apply {
            // Falls back to "unknown" if the package lookup throws.
            put("app_version", runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrDefault("unknown"))
            put("android_version", Build.VERSION.RELEASE ?: "?")
            // trim drops the stray space when manufacturer or model is empty.
            put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
            put("occurred_at", Instant.now().toString())
            put("stack", trace)
        }
        file.writeText(payload.toString())
    }

    /** 脱敏:去掉堆栈/日志里可能夹带的令牌、口令、验证码等敏感串(纵深防御)。 */
    fun scrub(raw: String): String {
        var s = raw
        val patterns = listOf(
            Regex("""(?i)bearer\s+[a-z0-9._\-+/]+=*"""),
            Regex("""(?i)(password|passwd|pwd)\s*[:=]\s*\S+"""),
            Regex("""(?i)authorization\s*[:=]\s*\S+"""),
            Regex("""(?i)(identity_secret|private_key|smtp_password|token)\s*[:=]\s*\S+"""),
            Regex("""(?i)verification[_ ]?code\s*[:=]\s*\d+"""),
        )
        // Patterns apply in order and replace the whole match, so "Bearer abc.def==" becomes
        // "[redacted]".
        for (p in patterns) s = p.replace(s, "[redacted]")
        // The cap applies after redaction, keeping at most 20000 characters.
        if (s.length > 20000) s = s.take(20000)
        return s
    }

    private fun uploadPending(ctx: Context) {
        val dir = File(ctx.filesDir, DIR)
        if (!dir.isDirectory) return
        val files = dir.listFiles { f -> f.isFile && f.name.endsWith(".json") }?.sortedBy { it.name } ?: return
        if (files.isEmpty()) return
        // A missing token becomes an empty string, and no Authorization header is sent.
        val token = ctx.getSharedPreferences("brivano.session", Context.MODE_PRIVATE).getString("token", "").orEmpty()
        val http = OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).build()
        val media = "application/json; charset=utf-8".toMediaType()
        // At most five reports per launch; the rest stay on disk for later launches.
        for (f in files.take(5)) {
            // A file that is not valid JSON is deleted and skipped.
            val body = runCatching { JSONObject(f.readText()) }.getOrNull() ?: run { f.delete(); continue }
            val req = Request.Builder()
                .url(app.brivano.data.Api.baseUrl(ctx).trimEnd('/') + "/v1/crash-reports")
                .post(body.toString().toRequestBody(media))
                .apply { if (token.isNotBlank()) header("Authorization", "Bearer $token") }
                .build()
            // Exceptions and timeouts count as failure, so the file is kept for the next launch.
            val ok = runCatching { http.newCall(req).execute().use { it.isSuccessful || it.code == 429 } }.getOrDefault(false)
            if (ok) f.delete() // 成功或被限流都不再重试同一份
        }
    }
}
