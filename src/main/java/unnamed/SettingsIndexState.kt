package unnamed

import androidx.compose.runtime.MutableIntState

// Reads and writes of the audio / subtitle panel's index states (the flat cursor index, the chosen
// audio track and the chosen subtitle track, -1 for none).
internal fun getSettingsIndex(state: MutableIntState): Int = state.intValue
internal fun setSettingsIndex(state: MutableIntState, value: Int) { state.intValue = value }
internal fun setAudioTrackIndex(state: MutableIntState, value: Int) { state.intValue = value }
internal fun setSubtitleTrackIndex(state: MutableIntState, value: Int) { state.intValue = value }
