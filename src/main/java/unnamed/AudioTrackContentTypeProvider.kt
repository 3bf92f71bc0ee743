package unnamed

class AudioTrackContentTypeProvider(private val audioTracks: List<EpisodeOption>) : (Int) -> Any? {
    // Looks the item up but gives it no content type
    override fun invoke(index: Int): Any? {
        // Throws if index is outside audioTracks, even though the value goes unused.
        audioTracks[index]
        return null
    }
}
