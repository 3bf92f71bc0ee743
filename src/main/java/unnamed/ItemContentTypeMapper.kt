/*
 * Gives every valid index of items a null content type.
 */
package unnamed

internal class ItemContentTypeMapper(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
