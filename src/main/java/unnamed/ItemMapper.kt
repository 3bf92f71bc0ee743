/*
 * Turns an index-and-item transform into a lookup by index alone over a list.
 */
package unnamed

class ItemMapper<T, R>(
    private val transform: (Int, T) -> R,
    private val items: List<T>
) : (Int) -> R {
    override operator fun invoke(index: Int): R {
        return transform(index, items[index])
    }
}
