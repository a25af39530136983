/*
 * Orders ChatMessage elements by createdAt ascending; any other element type fails the cast.
 */
package app.brivano

class SendBytesOrder<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as ChatMessage).createdAt, (b as ChatMessage).createdAt)
}
