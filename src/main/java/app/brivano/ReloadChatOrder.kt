/*
 * Casts both elements to ChatMessage and orders them by createdAt ascending.
 */
package app.brivano

class ReloadChatOrder<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as ChatMessage).createdAt, (b as ChatMessage).createdAt)
}
