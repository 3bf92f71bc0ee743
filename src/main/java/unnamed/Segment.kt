package unnamed

/**
 * An 8192-byte buffer node in a circular doubly linked list. Bytes from pos until limit are
 * unread.
 */
class Segment {
    @JvmField
    val data: ByteArray
    @JvmField
    var pos: Int = 0
    @JvmField
    var limit: Int = 0
    @JvmField
    var shared: Boolean
    @JvmField
    val owner: Boolean
    @JvmField
    var next: Segment? = null
    @JvmField
    var prev: Segment? = null

    constructor() {
        this.data = ByteArray(8192)
        this.owner = true
        this.shared = false
    }

    constructor(data: ByteArray, pos: Int, limit: Int, shared: Boolean, owner: Boolean) {
        this.data = data
        this.pos = pos
        this.limit = limit
        this.shared = shared
        this.owner = owner
    }

    fun pop(): Segment? {
        // A segment linked only to itself is the last one, so popping it returns null.
        val result = if (this.next !== this) this.next else null
        this.prev!!.next = this.next
        this.next!!.prev = this.prev
        this.next = null
        this.prev = null
        return result
    }

    fun push(segment: Segment) {
        segment.prev = this
        segment.next = this.next
        this.next!!.prev = segment
        this.next = segment
    }

    /**
     * Both segments read the same array. Marking this one shared makes writeTo reject compacting
     * it.
     */
    fun sharedCopy(): Segment {
        this.shared = true
        return Segment(this.data, this.pos, this.limit, true, false)
    }

    /**
     * Moves byteCount unread bytes into sink. Only an owning sink accepts writes.
     */
    fun writeTo(sink: Segment, byteCount: Int) {
        val sinkData = sink.data
        if (sink.owner) {
            val limit = sink.limit
            // Example: pos 100, limit 8000, writing 150 passes the end, but 7900 unread bytes plus
            // 150 fit, so the sink is compacted first.
            if (limit + byteCount > 8192) {
                if (sink.shared) {
                    throw IllegalArgumentException()
                } else if (limit + byteCount - sink.pos > 8192) {
                    throw IllegalArgumentException()
                } else {
                    // Move the unread bytes to the start of the sink's buffer.
                    sinkData.copyInto(sinkData, 0, sink.pos, limit)
                    sink.limit -= sink.pos
                    sink.pos = 0
                }
            }

            val sourcePos = this.pos
            this.data.copyInto(sinkData, sink.limit, sourcePos, sourcePos + byteCount)
            sink.limit += byteCount
            this.pos += byteCount
        } else {
            throw IllegalStateException("only owner can write")
        }
    }
}
