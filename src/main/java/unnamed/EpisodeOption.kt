package unnamed

/**
 * One audio or subtitle track of the player: its group and its index in that group, the label
 * shown for it and its language code.
 */
data class EpisodeOption(val groupIndex: Int, val trackIndex: Int, val label: String, val language: String) {
    val title: String get() = label
}
