/*
 * Per-user app lock in SharedPreferences "brivano.lock". The secret is kept only as PBKDF2 with a
 * fresh random salt; verify compares in constant time. Five wrong tries start a 30-second wait.
 */
package app.brivano.data

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.math.abs
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator
import org.bouncycastle.crypto.params.KeyParameter

enum class LockType { Pin, Gesture }

data class LockConfig(
    val enabled: Boolean = false,
    val type: LockType = LockType.Pin,
    val pinLength: Int = 4,
    val gridSize: Int = 3,
)

object AppLock {
    private const val WAIT_MS = 30_000L

    // Time source; tests may replace it to step past the wait.
    internal var clock: () -> Long = { System.currentTimeMillis() }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("brivano.lock", Context.MODE_PRIVATE)
    private fun k(userId: String, field: String) = "u.$userId.$field"

    fun config(ctx: Context, userId: String): LockConfig {
        val p = prefs(ctx)
        return LockConfig(
            enabled = p.getBoolean(k(userId, "enabled"), false) && p.contains(k(userId, "hash")),
            type = if (p.getString(k(userId, "type"), null) == LockType.Gesture.name) LockType.Gesture else LockType.Pin,
            pinLength = p.getInt(k(userId, "pin_len"), 4),
            gridSize = p.getInt(k(userId, "grid"), 3),
        )
    }

    fun setSecret(ctx: Context, userId: String, type: LockType, secret: String, pinLength: Int, gridSize: Int) {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        clear(ctx, userId, "fails", "wait_until")
            .putBoolean(k(userId, "enabled"), true)
            .putString(k(userId, "type"), type.name)
            .putInt(k(userId, "pin_len"), pinLength)
            .putInt(k(userId, "grid"), gridSize)
            .putString(k(userId, "salt"), Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString(k(userId, "hash"), Base64.encodeToString(hash(salt, secret), Base64.NO_WRAP))
            .apply()
    }

    /** 关闭：删掉密钥，类型/位数/宫格留作下次的默认值。 */
    fun disable(ctx: Context, userId: String) = clear(ctx, userId, "enabled", "salt", "hash", "fails", "wait_until").apply()

    /** 忘记密码：清除该用户的全部锁设置（调用方随后退出登录）。 */
    fun requestReset(ctx: Context, userId: String) =
        clear(ctx, userId, "enabled", "type", "pin_len", "grid", "salt", "hash", "fails", "wait_until").apply()

    private fun clear(ctx: Context, userId: String, vararg fields: String) =
        prefs(ctx).edit().apply { fields.forEach { remove(k(userId, it)) } }

    fun setCurrentUser(ctx: Context, userId: String?) {
        val e = prefs(ctx).edit()
        if (userId.isNullOrBlank()) e.remove("current_user") else e.putString("current_user", userId)
        e.apply()
    }

    fun currentUser(ctx: Context): String? = prefs(ctx).getString("current_user", null)

    fun verify(ctx: Context, userId: String, secret: String): Boolean {
        if (waitSeconds(ctx, userId) > 0) return false
        val p = prefs(ctx)
        val salt = p.getString(k(userId, "salt"), null) ?: return false
        val stored = p.getString(k(userId, "hash"), null) ?: return false
        if (MessageDigest.isEqual(Base64.decode(stored, Base64.NO_WRAP), hash(Base64.decode(salt, Base64.NO_WRAP), secret))) {
            clear(ctx, userId, "fails").apply()
            return true
        }
        val fails = p.getInt(k(userId, "fails"), 0) + 1
        if (fails >= 5) clear(ctx, userId, "fails").putLong(k(userId, "wait_until"), clock() + WAIT_MS).apply()
        else p.edit().putInt(k(userId, "fails"), fails).apply()
        return false
    }

    /** 剩余等待秒数，0 = 可以再试（时钟回拨时最多 30）。 */
    fun waitSeconds(ctx: Context, userId: String): Int {
        val left = prefs(ctx).getLong(k(userId, "wait_until"), 0L) - clock()
        return if (left <= 0) 0 else ((left.coerceAtMost(WAIT_MS) + 999) / 1000).toInt()
    }

    /** 追加 idx；与上一点同行/列/对角线且正好隔一格时，先补上中间那格（未选过时）。 */
    fun withIntermediate(selected: List<Int>, idx: Int, n: Int): List<Int> {
        val last = selected.lastOrNull() ?: return listOf(idx)
        val dr = idx / n - last / n
        val dc = idx % n - last % n
        if ((dr == 0 || abs(dr) == 2) && (dc == 0 || abs(dc) == 2) && (dr != 0 || dc != 0)) {
            val mid = (last / n + dr / 2) * n + last % n + dc / 2
            if (mid !in selected) return selected + mid + idx
        }
        return selected + idx
    }

    fun gestureSecret(cells: List<Int>): String = cells.joinToString("-")

    // PBKDF2-HMAC-SHA256 through BouncyCastle (same on every API level).
    private fun hash(salt: ByteArray, secret: String): ByteArray = PKCS5S2ParametersGenerator(SHA256Digest()).run {
        init(secret.toByteArray(), salt, 20_000)
        (generateDerivedParameters(256) as KeyParameter).key
    }
}
