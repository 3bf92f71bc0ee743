/*
 * Looks up the indexed item, which checks bounds, then returns null.
 */
package unnamed

class ItemKeyLambda(private val items: List<Any?>) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
