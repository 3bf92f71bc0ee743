package unnamed

@PublishedApi
internal class PrimitiveDescriptor2(override val serialName: String, override val kind: PrimitiveKind) :
    SerialDescriptor {
    override val isNullable: Boolean
        get() = false

    override val elementsCount: Int
        get() = 0

    /**
     * Elements are absent, with elementsCount 0, so every index-based accessor throws whatever the
     * index.
     */
    override fun getElementName(index: Int): String = error("Primitive descriptor does not have elements")

    override fun getElementDescriptor(index: Int): SerialDescriptor = error("Primitive descriptor does not have elements")
    override fun isElementOptional(index: Int): Boolean = error("Primitive descriptor does not have elements")
    override fun toString(): String = "PrimitiveDescriptor($serialName)"
    /**
     * Equality uses only serialName and kind, the same two fields hashCode combines.
     */
    override fun equals(other: Any?): Boolean = serialName == (other as? PrimitiveDescriptor2)?.serialName && kind == (other as? PrimitiveDescriptor2)?.kind
    override fun hashCode(): Int = kind.hashCode() * 31 + serialName.hashCode()
}
