/*
 * Turns keySelector into an index-only key function by first fetching subtitleTracks[index].
 */
package unnamed

class SubtitleTrackKeyMapper(
    private val keySelector: (index: Int, subTrack: EpisodeOption) -> Any,
    private val subtitleTracks: List<EpisodeOption>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = keySelector(index, subtitleTracks[index])
}
