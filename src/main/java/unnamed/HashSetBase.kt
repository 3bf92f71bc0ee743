package unnamed

// One bit set in the lowest bit of every byte
private const val LOW_BITS = 0x0101010101010101L

// One bit set in the highest bit of every byte (0x8080808080808080)
private const val HIGH_BITS = -0x7f7f7f7f7f7f7f80L

/**
 * Open-addressing hash set storage. Elements are also chained through [nextIndices],
 * starting at [head]; [Int.MAX_VALUE] ends the chain.
 */
abstract class SetImplementation {
    /** Control bytes, eight slots per long; a byte below 0x80 marks a full slot. */
    lateinit var controlBytes: LongArray
    lateinit var keys: Array<Any?>
    lateinit var nextIndices: LongArray
    @JvmField
    var growthLeft = 0
    @JvmField
    var head = 0
    @JvmField
    var capacityMask = 0
    @JvmField
    var size = 0

    fun contains(element: Any?): Boolean {
        // null hashes as 0, so it probes like any element whose hash is 0.
        val hash = (element?.hashCode() ?: 0) * -862048943
        val spread = hash xor (hash shl 16)
        // The low 7 bits form the tag matched against control bytes, and the remaining bits pick
        // where probing starts.
        val h2 = spread and 0x7f
        val mask = capacityMask
        var probeOffset = (spread ushr 7) and mask
        var probeIndex = 0
        while (true) {
            val metadata = controlBytes
            // slot is the long holding the first byte, and shift is that byte's bit offset. For
            // example, probeOffset 11 gives slot 1 and shift 24.
            val slot = probeOffset shr 3
            // When shift is 0, shl 64 acts as shl 0, so the next long is masked out entirely.
            val shift = (probeOffset and 7) shl 3
            // Eight control bytes starting at probeOffset
            val group = ((metadata[slot + 1] shl (64 - shift)) and (-shift.toLong() shr 63)) or
                (metadata[slot] ushr shift)
            // The XOR zeroes each byte equal to the tag. The next line flags zero bytes, and
            // because that test can flag extra bytes, each hit is confirmed by comparing keys.
            val candidates = h2 * LOW_BITS xor group
            var matches = candidates.inv() and (candidates - LOW_BITS) and HIGH_BITS
            while (matches != 0L) {
                val index = ((matches.countTrailingZeroBits() shr 3) + probeOffset) and mask
                // A tag match is only a candidate; the stored key itself must be equal.
                if (keys[index] == element) {
                    return index >= 0
                }
                matches = matches and (matches - 1L)
            }
            // An empty slot in the group ends the probe
            if ((group and (group.inv() shl 6) and HIGH_BITS) != 0L) {
                return false
            }
            // Probe steps grow by one group each time. For example, a start of 5 visits 5, 13, 29,
            // 53, and so on, masked to the capacity.
            probeIndex += 8
            probeOffset = (probeOffset + probeIndex) and mask
        }
    }

    final override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SetImplementation) return false
        // Since the sizes are equal, checking that every element here is in other is enough.
        if (other.size != size) return false

        val keys = keys
        val metadata = controlBytes
        // lastIndex is the second-to-last long, and the final long is never scanned.
        val lastIndex = metadata.size - 2
        if (lastIndex >= 0) {
            var i = 0
            while (true) {
                var slot = metadata[i]
                if (((slot.inv() shl 7) and slot and HIGH_BITS) != HIGH_BITS) {
                    // count is 8 for every long before lastIndex and 7 at lastIndex, which then
                    // ends the scan.
                    val count = 8 - ((i - lastIndex).inv() ushr 31)
                    for (j in 0 until count) {
                        // Bytes below 128 mark full slots. The key index is the long number times
                        // 8 plus the byte position.
                        if ((slot and 0xffL) < 128L && !other.contains(keys[(i shl 3) + j])) {
                            return false
                        }
                        slot = slot shr 8
                    }
                    if (count != 8) return true
                }
                if (i == lastIndex) return true
                i++
            }
        }
        return true
    }

    final override fun hashCode(): Int {
        var hashCode = capacityMask * 31 + size
        val keys = keys
        val metadata = controlBytes
        val lastIndex = metadata.size - 2
        if (lastIndex >= 0) {
            var i = 0
            while (true) {
                var slot = metadata[i]
                if (((slot.inv() shl 7) and slot and HIGH_BITS) != HIGH_BITS) {
                    val count = 8 - ((i - lastIndex).inv() ushr 31)
                    for (j in 0 until count) {
                        if ((slot and 0xffL) < 128L) {
                            val k = keys[(i shl 3) + j]
                            // Skipping the set itself avoids recursing into its own hashCode.
                            if (k != this) hashCode += k?.hashCode() ?: 0
                        }
                        slot = slot shr 8
                    }
                    if (count != 8) return hashCode
                }
                if (i == lastIndex) return hashCode
                i++
            }
        }
        return hashCode
    }

    final override fun toString(): String {
        val elementWriter = ElementFormatter(this, 2)
        val sb = StringBuilder("[")
        val keys = keys
        val nodes = nextIndices
        // Walks the chain starting at head rather than the slot array, so the output follows chain
        // order.
        var index = head
        // No limit on the number of written elements
        val limit = -1
        var count = 0
        while (true) {
            if (index == Int.MAX_VALUE) {
                sb.append("]")
                break
            }
            // The next index is stored in bits 31 to 61 of the node long.
            val next = ((nodes[index] shr 31) and 0x7fffffffL).toInt()
            val key = keys[index]
            if (count == limit) {
                sb.append("...")
                break
            }
            if (count != 0) {
                sb.append(", ")
            }
            sb.append(elementWriter.invoke(key) as CharSequence)
            count++
            index = next
        }

        return sb.toString()
    }

}
