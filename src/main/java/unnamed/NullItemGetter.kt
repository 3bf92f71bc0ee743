package unnamed

class NullItemGetter(
	private val items: List<Any?>
) : (Int) -> Any? {

	override fun invoke(p1: Int): Any? {
		// Read only to fail fast on a bad index, and the result is unused.
		items[p1]
		// No content type for any item
		return null
	}
}
