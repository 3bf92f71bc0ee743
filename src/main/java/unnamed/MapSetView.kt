package unnamed

class MapSetView(
    val parent: MapImplementation,
    val kind: Int
) : Set<Any?> {
    override val size get() = parent.size

    override fun isEmpty() = parent.isEmpty()

    /**
     * kind 0 treats elements as entries and compares both key and value; any other kind checks the
     * parent directly.
     */
    override fun contains(element: Any?): Boolean = when (kind) {
        0 -> {
            element is Map.Entry<*, *> && parent.get(element.key) == element.value
        }
        else -> {
            parent.contains(element)
        }
    }

    override fun containsAll(elements: Collection<Any?>): Boolean = when (kind) {
        0 -> {
            elements.all { element ->
                val entry = element as Map.Entry<*, *>
                parent.get(entry.key) == entry.value
            }
        }
        else -> {
            elements.all { element -> parent.contains(element) }
        }
    }

    override fun iterator(): Iterator<Any?> = when (kind) {
        0 -> kotlin.sequences.iterator(MapSetViewSequence(this, null, 0))
        else -> kotlin.sequences.iterator(MapSetViewSequence(this, null, 1))
    }
}
