package unnamed

/**
 * Base class for collection serializers. It decodes the elements into a builder and converts
 * the builder into the collection.
 */
abstract class CollectionSerializer<E, Collection, Builder>
    : ElementSerializer<Collection> {
    /**
     * Always decodes into a newly created builder.
     */
    override fun deserialize(decoder: Decoder): Collection = decodeCollection(decoder)

    /**
     * Decodes the elements of a [Collection] from [decoder] into a builder and converts the
     * builder into the [Collection].
     */
    fun decodeCollection(decoder: Decoder): Collection {
        val builder = createBuilder()
        // New elements go after any the builder already holds; a fresh builder gives a startIndex
        // of 0.
        val startIndex = builderSize(builder)
        val compositeDecoder = decoder.beginStructure(descriptor)
        while (true) {
            val index = compositeDecoder.decodeElementIndex(descriptor)
            // -1 marks the end of the elements
            if (index == -1) break
            // Decoded indices are shifted by startIndex. For example, index 2 with startIndex 3 is
            // written to position 5.
            readElement(compositeDecoder, index + startIndex, builder)
        }
        // The result is the finished collection, which is not necessarily an array.
        return builderToArray(builder)
    }

    /**
     * Reads the element at [index] into the builder.
     */
    abstract fun readElement(
        decoder: Decoder,
        index: Int,
        builder: Builder
    )

    /**
     * Creates a builder for the [Collection] type.
     */
    abstract fun createBuilder(): Builder
    /**
     * Returns the size of the [Builder].
     */
    abstract fun builderSize(builder: Builder): Int
    /**
     * Converts a [Collection] to a [Builder].
     */
    abstract fun toBuilder(collection: Collection): Builder
    /**
     * Converts a [Builder] to a [Collection] type.
     */
    abstract fun builderToArray(builder: Builder): Collection
    /**
     * Returns an iterator for a [Collection].
     */
    abstract fun elementIterator(collection: Collection): Iterator<*>
    /**
     * Returns the size of a [Collection].
     */
    abstract fun arraySize(collection: Collection): Int
}
