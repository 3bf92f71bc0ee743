package unnamed

/**
 * Every member except childSerializers and typeParameterSerializers throws IllegalStateException,
 * including reading descriptor.
 */
class UnsupportedSerializerAdapter(val serializer: ElementSerializer) : StructureSerializer {
    override val descriptor: SerialDescriptor
        get() = throw IllegalStateException("unsupported")

    override fun childSerializers(): Array<ElementSerializer> = arrayOf(serializer)

    override fun typeParameterSerializers(): Array<ElementSerializer> = Decoder.d

    override fun serialize(encoder: Encoder, value: Any?) {
        throw IllegalStateException("unsupported")
    }

    override fun deserialize(decoder: Decoder): Any? = throw IllegalStateException("unsupported")
}
