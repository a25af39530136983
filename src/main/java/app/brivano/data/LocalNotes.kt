/*
 * The unread badge label, and friends' remarks per user in SharedPreferences "brivano.notes"
 * (one JSON object friendId -> remark per user).
 */
package app.brivano.data

import android.content.Context
import org.json.JSONObject

object LocalNotes {
    /** 角标文字：0 及以下为空，超过 99 显示 "99+"。 */
    fun unreadLabel(count: Int): String = when {
        count <= 0 -> ""
        count > 99 -> "99+"
        else -> count.toString()
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("brivano.notes", Context.MODE_PRIVATE)

    private fun load(ctx: Context, userId: String): JSONObject =
        runCatching { JSONObject(prefs(ctx).getString("remarks.$userId", null) ?: "{}") }.getOrDefault(JSONObject())

    fun remarks(ctx: Context, userId: String): Map<String, String> {
        val o = load(ctx, userId)
        return o.keys().asSequence().associateWith { o.optString(it) }
    }

    /** 备注为空白时删除。 */
    fun setRemark(ctx: Context, userId: String, friendId: String, remark: String) {
        val o = load(ctx, userId)
        if (remark.isBlank()) o.remove(friendId) else o.put(friendId, remark.trim())
        prefs(ctx).edit().putString("remarks.$userId", o.toString()).apply()
    }
}
