package unnamed

public sealed class ObjectLongMap<K> {
    internal lateinit var metadata: LongArray
    internal lateinit var keys: Array<Any?>
    internal lateinit var values: LongArray
    @JvmField
    internal var capacity = 0
    @JvmField
    public var size: Int = 0

    public fun indexOf(key: K): Int {
        // Multiplying scrambles the key hash, and the xor folds the low 16 bits into the high
        // half, which feed the slot index.
        val hash = key.hashCode() * -862048943
        val hash2 = (hash shl 16) xor hash

        // The low 7 bits are the per-slot tag kept in metadata. The remaining bits pick the start
        // slot, with capacity used as an index mask.
        val h2 = hash2 and 0x7F
        var base = ((hash2 ushr 7) and capacity)
        var probeIndex = 0

        // Probes the metadata in groups of 8 slots until the key or an empty slot is found
        while (true) {
            // Reads the 8 metadata bytes starting at an unaligned slot across two longs. For
            // example, base 13 gives long 1 shifted right by 40 bits, joined with the low 5 bytes
            // of long 2.
            val word1 = metadata[base ushr 3] ushr ((base and 0b111) shl 3)
            val word2 = metadata[(base ushr 3) + 1] shl (64 - ((base and 0b111) shl 3))
            // When base is a multiple of 8, the shift above is by 64, which Kotlin treats as 0.
            // This mask then drops the second long entirely.
            val word = word1 or (word2 and (-((base and 0b111).toLong()) shr 63))
            var match = (0x0101010101010101L * h2) xor word
            // Sets the high bit of every byte equal to the tag. Borrows can flag extra bytes, but
            // each hit is checked against the real key below.
            match = (match.inv() and (match - 0x0101010101010101L) and -0x7f7f7f7f7f7f7f80)
            while (match != 0L) {
                // The position of the lowest flagged bit, divided by 8, is the byte offset inside
                // the group, counted from base.
                val index = (match.countTrailingZeroBits() shr 3) + base and capacity
                if (keys[index] == key) return index
                match = match and (match - 1)
            }
            // A byte with bit 7 set and bit 1 clear marks an empty slot, so the key cannot be
            // further along. Other high-bit bytes keep the probe going.
            if ((word and (word.inv() shl 6) and -0x7f7f7f7f7f7f7f80) != 0L) return -1
            // Steps grow by 8 each round, giving base offsets of 8, 24, 48 and so on.
            probeIndex += 8
            base = (base + probeIndex) and capacity
        }
    }

    public operator fun get(key: K): Long {
        val idx = indexOf(key)
        if (idx >= 0) {
            return values[idx]
        }
        return PermissionHelper.fail("There is no key $key in the map")
    }

    /**
     * Returns `true` if [other] is [ObjectLongMap] of the same type, has the same [size]
     * and has the same key-value pairs.
     * Two maps have the same data if all of the following are true:
     * * Both maps have the same size
     * * For each key-value pair in one map, there is a key-value pair in the other map with such key and value.
     *
     * Order of key-value pairs in both mappings does not affect the equality.
     */
    public override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ObjectLongMap<*>) return false
        @Suppress("UNCHECKED_CAST")
        other as ObjectLongMap<Any?>

        // With equal sizes, checking that every entry here exists in the other map is enough to
        // show the maps are equal.
        if (other.size != size) return false
        val k = keys
        val v = values
        val m = metadata
        // The last metadata long is never scanned.
        val lastIndex = m.size - 2
        for (i in 0..lastIndex) {
            var slot = m[i]
            // Groups whose 8 slots are all empty or deleted are skipped
            if (((slot.inv() shl 7) and slot and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
                // Every group scans 8 slots except the last one scanned, which scans 7. That group
                // also ends the loop.
                val bitCount = 8 - ((i - lastIndex).inv() ushr 31)
                for (j in 0 until bitCount) {
                    // A metadata byte below 0x80 marks a full slot
                    if ((slot and 0xFFL) < 0x80L) {
                        val index = (i shl 3) + j
                        val key = k[index]
                        val value = v[index]
                        // The unchecked cast above lets keys of any type be looked up in the other
                        // map.
                        val idx = other.indexOf(key)
                        if (idx < 0 || value != other.values[idx]) {
                            return false
                        }
                    }
                    slot = slot shr 8
                }
                if (bitCount != 8) return true
            }
        }
        return true
    }

    /**
     * Returns the hash code of this map, the sum of the hash of each key combined with the hash of its value.
     */
    public override fun hashCode(): Int {
        var result = 0
        val k = keys
        val v = values
        val m = metadata
        val lastIndex = m.size - 2
        for (i in 0..lastIndex) {
            var slot = m[i]
            if (((slot.inv() shl 7) and slot and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
                val bitCount = 8 - ((i - lastIndex).inv() ushr 31)
                for (j in 0 until bitCount) {
                    if ((slot and 0xFFL) < 0x80L) {
                        val index = (i shl 3) + j
                        val key = k[index]
                        val value = v[index]
                        // A sum does not depend on slot order, so maps that compare equal give the
                        // same result.
                        result += key.hashCode() xor value.hashCode()
                    }
                    slot = slot shr 8
                }
                if (bitCount != 8) return result
            }
        }
        return result
    }

    /**
     * Returns a text representation of this map, in a format similar to [java.util.AbstractMap.toString].
     */
    public override fun toString(): String {
        if (size == 0) return "{}"
        val prefix = '{'
        val postfix = '}'
        val separator = ", "
        val k = keys
        val v = values
        val m = metadata
        val count = size
        return buildString {
            append(prefix)
            var index = 0
            val lastIndex = m.size - 2
            for (i in 0..lastIndex) {
                var slot = m[i]
                if (((slot.inv() shl 7) and slot and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
                    val bitCount = 8 - ((i - lastIndex).inv() ushr 31)
                    for (j in 0 until bitCount) {
                        if ((slot and 0xFFL) < 0x80L) {
                            val slotIndex = (i shl 3) + j
                            val key = k[slotIndex]
                            val value = v[slotIndex]
                            // Writes "(this)" for a map stored inside itself, so it does not
                            // format itself recursively.
                            append(if (key === this@ObjectLongMap) "(this)" else key)
                            append("=")
                            append(value)
                            index++
                            if (index < count) append(separator)
                        }
                        slot = slot shr 8
                    }
                    if (bitCount != 8) break
                }
            }
            append(postfix)
        }
    }
}
