package unnamed

import kotlin.reflect.KClass

class KClassArraySerializer<T : Any, E : T?>(
    val kClass: KClass<T>,
    eSerializer: ElementSerializer<E>
) :
    ElementSerializerBase<Array<E>, ArrayList<E>, E>(eSerializer) {
    override val descriptor: SerialDescriptor = ListDescriptor(eSerializer.descriptor, 0)

    override fun createBuilder() = ArrayList<E>()

    override fun builderSize(builder: ArrayList<E>) = builder.size
    override fun elementIterator(collection: Array<E>) = collection.iterator()
    override fun arraySize(collection: Array<E>) = collection.size
    override fun toBuilder(collection: Array<E>) = ArrayList(collection.asList())

    override fun builderToArray(builder: ArrayList<E>): Array<E> {
        @Suppress("UNCHECKED_CAST")
        val array = java.lang.reflect.Array.newInstance(kClass.java, builder.size) as Array<E>
        // toArray fills the passed array when it is large enough, and here its size equals the
        // builder size.
        return builder.toArray(array)
    }

    override fun insertElement(index: Int, builder: ArrayList<E>, element: E) {
        builder.add(index, element)
    }
}
