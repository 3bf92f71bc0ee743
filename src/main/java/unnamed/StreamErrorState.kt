/*
 * Holds one stream's error, retry, freeze and reconnect status with its last playback position.
 */
package unnamed

data class StreamErrorState(
    val hasError: Boolean = false,
    val errorMessage: String = "",
    val retryCount: Int = 0,
    val isFrozen: Boolean = false,
    val lastPlaybackPosition: Long = 0,
    val isReconnecting: Boolean = false,
    val lastErrorTime: Long = 0
)
