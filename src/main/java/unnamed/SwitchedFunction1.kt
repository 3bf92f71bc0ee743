package unnamed

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.ControlledComposition
import androidx.compose.runtime.MovableContentState
import androidx.compose.runtime.MovableContentStateReference
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.SnapshotMutableDoubleStateImpl
import androidx.compose.runtime.SnapshotMutableFloatStateImpl
import androidx.compose.runtime.SnapshotMutableIntStateImpl
import androidx.compose.runtime.SnapshotMutableLongStateImpl
import androidx.compose.runtime.SnapshotMutableStateImpl
import androidx.compose.runtime.snapshots.SnapshotStateObserver
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.PlatformFontVariationSettings_androidKt
import androidx.compose.ui.unit.Density

// Runs one of several lambda bodies, chosen by [getCtxt], on the captured [receiver].
class SwitchedFunction1(
    @JvmField val receiver: Any?,
    @JvmField val getCtxt: Int
) : (Any?) -> Any? {

    override fun invoke(obj: Any?): Any? {
        return when (getCtxt) {
            0 -> ComposerImpl.c(receiver, obj)
            1 -> MovableContentState.a(receiver as MovableContentState, obj as MovableContentStateReference)
            2 -> {
                val serializer = receiver as ObjectSerializer<*>
                val descriptorBuilder = obj as SerialDescriptorBuilder
                descriptorBuilder.annotations = serializer._annotations
                Unit
            }
            3 -> PlatformFontVariationSettings_androidKt.a(receiver as Density, obj as FontVariation.Setting)
            4 -> {
                val serialElementsHolder = receiver as SerialElementsHolder
                val index = obj as Int
                serialElementsHolder.elementNames[index] + ": " + serialElementsHolder.getElementDescriptor(index).serialName
            }
            5 -> {
                val serializer = receiver as PolymorphicSerializer<*>
                val descriptorBuilder = obj as SerialDescriptorBuilder
                descriptorBuilder.element("type", StringSerializer.descriptor)
                descriptorBuilder.element(
                    "value",
                    buildSerialDescriptor(
                        "kotlinx.serialization.Polymorphic<" + serializer.baseClass.simpleName + ">",
                        SerialKind.CONTEXTUAL,
                        builder = IndexedLambda(9)
                    )
                )
                descriptorBuilder.annotations = serializer._annotations
                Unit
            }
            6 -> Recomposer.a(receiver as ControlledComposition, obj)
            7 -> Recomposer.g(receiver as Recomposer, obj as Throwable)
            8 -> {
                val classElementsHolder = receiver as ClassElementsHolder
                val index = obj as Int
                classElementsHolder.elementNames[index] + ": " + classElementsHolder.elementDescriptors[index].serialName
            }
            9 -> SnapshotMutableDoubleStateImpl.a(receiver as SnapshotMutableDoubleStateImpl, obj as Double)
            10 -> SnapshotMutableFloatStateImpl.a(receiver as SnapshotMutableFloatStateImpl, obj as Float)
            11 -> SnapshotMutableIntStateImpl.a(receiver as SnapshotMutableIntStateImpl, obj as Int)
            12 -> SnapshotMutableLongStateImpl.a(receiver as SnapshotMutableLongStateImpl, obj as Long)
            13 -> SnapshotMutableStateImpl.a(receiver as SnapshotMutableStateImpl, obj)
            14 -> SnapshotStateObserver.c(receiver as SnapshotStateObserver, obj)
            else -> {
                val serializer = receiver as TripleSerializer<*, *, *>
                val descriptorBuilder = obj as SerialDescriptorBuilder
                descriptorBuilder.element("first", serializer.aSerializer.descriptor)
                descriptorBuilder.element("second", serializer.bSerializer.descriptor)
                descriptorBuilder.element("third", serializer.cSerializer.descriptor)
                Unit
            }
        }
    }
}
