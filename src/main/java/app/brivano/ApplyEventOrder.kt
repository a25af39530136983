/*
 * Compares elements as ChatMessage by createdAt, earliest first; other types throw.
 */
package app.brivano

class ApplyEventOrder<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as ChatMessage).createdAt, (b as ChatMessage).createdAt)
}
