package androidx.compose.runtime

import androidx.compose.runtime.collection.sortedBy
import androidx.compose.runtime.internal.StabilityInferred
import unnamed.MapStorage
import unnamed.MapStorageDefaults
import unnamed.MutableMapStorage
import unnamed.MutableVectorStorage
import unnamed.VectorStorage

@InternalComposeApi
@StabilityInferred(parameters = 0)
class MovableContentState internal constructor(
    internal val slotTable: SlotTable
) {
    @Suppress("UNCHECKED_CAST")
    internal fun extractNestedStates(
        applier: Applier<*>,
        references: VectorStorage<MovableContentStateReference>
    ): MapStorage<MovableContentStateReference, MovableContentState> {
        // Stays the caller's list unless some anchor is foreign to this table. Only then is a
        // filtered copy built.
        var effectiveReferences = references
        // Only copy the list when some reference is anchored outside this table
        for (index in 0 until references.size) {
            val reference = references.content[index] as MovableContentStateReference
            // The first foreign anchor triggers one rescan that keeps only owned references. The
            // break stops the outer loop from building it twice.
            if (!slotTable.ownsAnchor(reference.anchor)) {
                val ownedReferences = MutableVectorStorage<MovableContentStateReference>()
                for (ownedIndex in 0 until references.size) {
                    val candidate = references.content[ownedIndex] as MovableContentStateReference
                    if (slotTable.ownsAnchor(candidate.anchor)) ownedReferences.add(candidate)
                }
                effectiveReferences = ownedReferences
                break
            }
        }
        // Ascending anchor order lets the writer move forward only. The close/open helpers below
        // cannot move backwards.
        val sortedReferences =
            effectiveReferences.sortedBy { slotTable.anchorIndex(it.anchor) }
        // Returns the shared empty map without opening a writer.
        if (sortedReferences.isEmpty())
            return MapStorageDefaults.EMPTY_MAP as MapStorage<MovableContentStateReference, MovableContentState>
        val result = MutableMapStorage<MovableContentStateReference, MovableContentState>()
        val writer = slotTable.openWriter()
        try {
            for (index in 0 until sortedReferences.size) {
                val reference = sortedReferences.content[index] as MovableContentStateReference
                val location = writer.anchorIndex(reference.anchor)
                val parent = writer.parent(location)
                // Closes groups that end at or before the parent, then descends into the parent so
                // its children are reachable.
                closeToGroupContaining(writer, parent)
                openParent(writer, parent)
                // Skips sibling groups between the current group and the referenced one.
                writer.advanceBy(location - writer.currentGroup)
                result.set(
                    reference,
                    extractMovableContentAtCurrent(
                        composition = reference.composition,
                        reference = reference,
                        slots = writer,
                        applier = applier
                    )
                )
            }
            // No group end exceeds Int.MAX_VALUE, so this closes every open group back to the
            // root.
            closeToGroupContaining(writer, Int.MAX_VALUE)
        } catch (e: Throwable) {
            // On any failure the writer is closed with false and the exception rethrown. Only the
            // success path closes with true.
            writer.close(false)
            throw e
        }
        writer.close(true)
        return result
    }

    companion object {
        // Close open groups until the current group contains the given index
        private fun closeToGroupContaining(writer: SlotWriter, index: Int) {
            // A group ending at or before index cannot contain it. For example, an end of 10 with
            // index 10 is closed. The loop stops at the root, where parent is negative.
            while (writer.parent >= 0 && writer.currentGroupEnd <= index) {
                writer.skipToGroupEnd()
                writer.endGroup()
            }
        }

        private fun openParent(writer: SlotWriter, index: Int) {
            closeToGroupContaining(writer, index)
            // Open all the groups until the parent group is current
            while (writer.currentGroup != index && !writer.isGroupEnd) {
                val nextGroup = writer.nextGroup // Enter the group if it contains the index, else skip it
                if (index < nextGroup) {
                    writer.startGroup()
                } else {
                    writer.skipGroup()
                }
            }
            // Reaching the group end without landing on index means the table does not nest as
            // expected.
            if (writer.currentGroup != index) composeImmediateRuntimeError("Unexpected slot table structure")
            // Starts the parent itself so its first child becomes current.
            writer.startGroup()
        }
    }
}
