package unnamed

/**
 * One audio or subtitle track of the episode player: its group, its index in that group, the name
 * shown for it and its language code ("und" when the track has none).
 */
data class TrackItem(val groupIndex: Int, val trackIndex: Int, val label: String, val languageCode: String)
