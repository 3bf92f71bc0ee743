/*
 * Turns keySelector into an index-only key function by first fetching audioTracks[index].
 */
package unnamed

class AudioTrackKeyMapper(
    private val keySelector: (index: Int, audioTrack: EpisodeOption) -> Any,
    private val audioTracks: List<EpisodeOption>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = keySelector(index, audioTracks[index])
}
