/*
 * Turns an (index, item) function into one that takes only the index, reading the item from
 * items[p1].
 */
package unnamed

class ItemIndexKeyMapper(
	private val transform: (Int, Any?) -> Any?,
	private val items: List<Any?>
) : (Int) -> Any? {

	override fun invoke(p1: Int): Any? = transform(p1, items[p1])
}
