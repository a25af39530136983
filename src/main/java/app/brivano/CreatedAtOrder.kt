/*
 * Orders messages by createdAt ascending, earliest first.
 */
package app.brivano

class CreatedAtOrder : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int = compareValues(a.createdAt, b.createdAt)
}
