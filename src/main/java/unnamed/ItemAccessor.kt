package unnamed

class ItemAccessor<T>(
    private val items: List<T?>
) : (Int) -> Any? {
    // The item is only looked up; no content type is reported
    override operator fun invoke(index: Int): Any? {
        // An index outside the list still throws before null is returned.
        items[index]
        return null
    }
}
