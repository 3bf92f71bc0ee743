/*
 * A MutableListIterator that writes straight through to the given list, set up so that the first
 * next() returns element i. cursor holds the index just before the iteration gap, so with i of 0
 * it starts at -1 and hasPrevious is false.
 */
package unnamed

class ListCursor<T>(val list: MutableList<T>, i: Int) : MutableListIterator<T> {
    var cursor = i - 1

    /** Index of the element that next() or previous() last returned: remove and set act on it. */
    private var lastReturned = -1

    override fun add(element: T) {
        this.list.add(++this.cursor, element)
    }

    override fun hasNext(): Boolean = cursor < this.list.size - 1

    override fun hasPrevious(): Boolean = cursor >= 0

    override fun next(): T = this.list[++this.cursor].also { lastReturned = this.cursor }

    override fun nextIndex(): Int = this.cursor + 1

    override fun previous(): T = this.list[this.cursor--].also { lastReturned = this.cursor + 1 }

    override fun previousIndex(): Int = this.cursor

    override fun remove() {
        this.list.removeAt(lastReturned)
        // Only after next() does the removed element sit at or before cursor, so the cursor steps
        // back to stay on the same gap.
        if (lastReturned <= this.cursor) this.cursor--
    }

    override fun set(element: T) {
        this.list[lastReturned] = element
    }
}
