package unnamed

import com.zalvatro.btv11.data.models.Channel

/**
 * Content type lookup for itemsIndexed: reads the item at the index and reports no content type.
 */
internal class ChannelContentTypeProvider(private val list: List<Channel>) : (Int) -> Any? {
    override operator fun invoke(idx: Int): Any? {
        // The list is still indexed, so an out-of-range index throws.
        list[idx]
        return null
    }
}
