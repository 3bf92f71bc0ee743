package unnamed

class ListItemGetter(
	private val items: List<Any?>
) : (Int) -> Any? {

	override fun invoke(p1: Int): Any? {
		// Bounds check only, so an out-of-range index still throws.
		items[p1]
		// No content type for any item
		return null
	}
}
