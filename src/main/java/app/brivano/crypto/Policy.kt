/*
 * Pure helpers that compute a message's remaining lifetime and decide deletion from a tap gesture.
 */
package app.brivano.crypto

/** 一条消息在接收端的剩余秒数,向上取整,已到期返回 0。readAtEpochMs 为 null 时返回 null。 */
fun remainingSeconds(readAtEpochMs: Long?, ttlSeconds: Int, nowEpochMs: Long): Int? {
    if (readAtEpochMs == null) return null
    val left = readAtEpochMs + ttlSeconds * 1000L - nowEpochMs
    // Rounds up: 1001 ms left gives (1001+999)/1000 = 2 seconds.
    return if (left <= 0) 0 else ((left + 999) / 1000).toInt()
}

/** 按手势判断是否删除:single 需恰好点一次,double 需至少点两次,其他手势不删除。 */
fun shouldDelete(gesture: String, taps: Int): Boolean =
    when (gesture) {
        "single" -> taps == 1
        "double" -> taps >= 2
        else -> false
    }
