package unnamed

/**
 * Accede al elemento en el índice dado y siempre devuelve null.
 */
class ListItemAccessor(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // This read only checks the bounds. An invalid index throws before null is returned.
        items[index]
        return null
    }
}
