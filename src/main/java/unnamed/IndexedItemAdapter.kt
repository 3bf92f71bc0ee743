/*
 * Wraps a two-argument index-and-item transform as a function of index alone.
 */
package unnamed

class IndexedItemAdapter<T, R>(
    private val transform: (Int, T) -> R,
    private val items: List<T>,
) : (Int) -> R {

    override fun invoke(index: Int) = transform(index, items[index])
}
