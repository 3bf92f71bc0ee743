package unnamed

/**
 * Aplica la transformación al índice y al elemento de la lista en esa posición.
 */
class IndexedItemMapper(
    private val transform: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items throws IndexOutOfBoundsException before transform runs.
        return transform(index, items[index])
    }
}
