/*
 * Calls transform with the index and items[p1]; an index outside items throws.
 */
package unnamed

class ItemIndexMapper(
	private val transform: (Int, Any?) -> Any?,
	private val items: List<Any?>
) : (Int) -> Any? {

	override fun invoke(p1: Int): Any? = transform(p1, items[p1])
}
