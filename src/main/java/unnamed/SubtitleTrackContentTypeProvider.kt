package unnamed

class SubtitleTrackContentTypeProvider(private val subtitleTracks: List<EpisodeOption>) : (Int) -> Any? {
    // Looks the item up but gives it no content type
    override fun invoke(index: Int): Any? {
        // Throws if index is outside subtitleTracks, even though the value goes unused.
        subtitleTracks[index]
        return null
    }
}
