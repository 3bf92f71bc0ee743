package unnamed

/**
 * Calcula la clave de un elemento a partir de su índice y del elemento de la lista.
 */
internal class ItemKeyMapper(
    private val items: List<Any?>,
    private val keyFn: (Int, Any?) -> Any? // (index, item) -> key
) : (Int) -> Any? {
    /**
     * Throws for an index outside items. keyFn receives both the index and the item.
     */
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return keyFn(index, item)
    }
}
