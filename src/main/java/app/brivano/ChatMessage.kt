/*
 * One message from senderId to recipientId; readAt, text, name, mime and data may be null.
 */
package app.brivano

data class ChatMessage(
    val id: String,
    val senderId: String,
    val recipientId: String,
    val ttl: Int,
    val createdAt: Long,
    val readAt: Long?,
    val kind: String,
    val text: String?,
    val name: String?,
    val mime: String?,
    val data: ByteArray?,
)
