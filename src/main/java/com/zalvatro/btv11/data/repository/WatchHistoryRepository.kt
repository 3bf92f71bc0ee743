/*
 * Persists playback progress for movies and series in one preferences DataStore, encoding each
 * title's ID into key names such as "movie_<id>_position" or "series_<id>_season". Each save or
 * clear runs inside a single edit transaction, and each save stamps the current clock time.
 * Readers map the store's data Flow into progress objects and default missing values to zero. The
 * two history readers rebuild per-title lists by scanning every key name for a known prefix and
 * suffix, then reading that title's sibling keys. Movies have two key sets: a bare "movie_<id>"
 * position and a "_position"/"_duration" pair, and both sets share the "_timestamp" key.
 */
package com.zalvatro.btv11.data.repository

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate yields one DataStore per process for this file name, so every repository instance
 * reads and writes the same store.
 */
private val Context.dataStore by preferencesDataStore(name = "watch_history")

/** The keys by the names this repository calls them. */
private object PreferencesKeys {
    // A new key is created on each call; preference keys compare by name and type, so a fresh key
    // with the same name reaches the same stored entry.
    fun longKey(name: String) = longPreferencesKey(name)
    fun intKey(name: String) = intPreferencesKey(name)
}

class WatchHistoryRepository(private val context: Context) {
    
    data class MovieProgress(
        val movieId: String = "",
        val position: Long = 0L,
        val duration: Long = 0L,
        val lastWatchedAt: Long = 0L
    )
    
    data class SeriesProgress(
        val seasonNumber: Int = 0,
        val episodeNumber: Int = 0,
        val position: Long = 0L,
        val duration: Long = 0L,
        val lastWatchedAt: Long = 0L
    ) {
        /**
         * Stored season and episode default to 0 when absent, so a series that was never saved
         * reports false here.
         */
        val hasProgress: Boolean
            get() = seasonNumber > 0 && episodeNumber > 0
        /**
         * Guards against dividing by zero: position 45000 of duration 90000 gives 0.5f, while
         * duration 0 gives 0f instead of Infinity or NaN.
         */
        fun getProgressFraction(): Float = 
            if (duration > 0) position.toFloat() / duration else 0f
    }
    
    /**
     * Carries the series ID, which SeriesProgress lacks, so entries from the full-history scan can
     * be told apart.
     */
    data class SeriesHistoryItem(
        val seriesId: String,
        val seasonNumber: Int,
        val episodeNumber: Int,
        val position: Long,
        val duration: Long,
        val lastWatchedAt: Long
    )
    
    /**
     * Reads the bare "movie_<id>" key, which only saveWatchPosition writes, not the "_position"
     * key used by saveMovieProgress and getAllMovieHistory. It emits 0 when nothing is stored and
     * re-emits whenever any entry in the store changes.
     */
    fun getWatchPosition(movieId: String): Flow<Long> {
        val key = PreferencesKeys.longKey("movie_$movieId")
        return context.dataStore.data.map { it[key] ?: 0L }
    }
    
    suspend fun saveWatchPosition(movieId: String, position: Long) {
        context.dataStore.edit { prefs ->
            prefs[PreferencesKeys.longKey("movie_$movieId")] = position
            // Shares the "_timestamp" key with saveMovieProgress, so whichever save ran last sets
            // the lastWatchedAt that getMovieProgress reports.
            prefs[PreferencesKeys.longKey("movie_${movieId}_timestamp")] = System.currentTimeMillis()
        }
    }
    
    suspend fun clearWatchPosition(movieId: String) {
        context.dataStore.edit { prefs ->
            prefs.remove(PreferencesKeys.longKey("movie_$movieId"))
            // Removing "_duration" and "_timestamp" here also clears those values for the set
            // written by saveMovieProgress, though its "_position" entry stays.
            prefs.remove(PreferencesKeys.longKey("movie_${movieId}_duration"))
            prefs.remove(PreferencesKeys.longKey("movie_${movieId}_timestamp"))
        }
    }
    
    fun getMovieProgress(movieId: String): Flow<MovieProgress> {
        return context.dataStore.data.map { prefs ->
            MovieProgress(
                movieId = movieId,
                position = prefs[PreferencesKeys.longKey("movie_${movieId}_position")] ?: 0L,
                duration = prefs[PreferencesKeys.longKey("movie_${movieId}_duration")] ?: 0L,
                lastWatchedAt = prefs[PreferencesKeys.longKey("movie_${movieId}_timestamp")] ?: 0L
            )
        }
    }
    
    /**
     * The timestamp comes from the device clock at save time, not from the caller, and all three
     * writes commit together in one edit.
     */
    suspend fun saveMovieProgress(movieId: String, position: Long, duration: Long) {
        context.dataStore.edit { prefs ->
            prefs[PreferencesKeys.longKey("movie_${movieId}_position")] = position
            prefs[PreferencesKeys.longKey("movie_${movieId}_duration")] = duration
            prefs[PreferencesKeys.longKey("movie_${movieId}_timestamp")] = System.currentTimeMillis()
        }
    }
    
    suspend fun clearMovieProgress(movieId: String) {
        context.dataStore.edit { prefs ->
            prefs.remove(PreferencesKeys.longKey("movie_${movieId}_position"))
            prefs.remove(PreferencesKeys.longKey("movie_${movieId}_duration"))
            prefs.remove(PreferencesKeys.longKey("movie_${movieId}_timestamp"))
        }
    }
    
    // Dizi progress
    fun getSeriesProgress(seriesId: String): Flow<SeriesProgress> {
        return context.dataStore.data.map { prefs ->
            SeriesProgress(
                seasonNumber = prefs[PreferencesKeys.intKey("series_${seriesId}_season")] ?: 0,
                episodeNumber = prefs[PreferencesKeys.intKey("series_${seriesId}_episode")] ?: 0,
                position = prefs[PreferencesKeys.longKey("series_${seriesId}_position")] ?: 0L,
                duration = prefs[PreferencesKeys.longKey("series_${seriesId}_duration")] ?: 0L,
                lastWatchedAt = prefs[PreferencesKeys.longKey("series_${seriesId}_timestamp")] ?: 0L
            )
        }
    }
    
    /**
     * All five series keys are written in one edit, so readers never see a new season paired with
     * an old episode.
     */
    suspend fun saveSeriesProgress(seriesId: String, seasonNumber: Int, episodeNumber: Int, position: Long, duration: Long) {
        context.dataStore.edit { prefs ->
            prefs[PreferencesKeys.intKey("series_${seriesId}_season")] = seasonNumber
            prefs[PreferencesKeys.intKey("series_${seriesId}_episode")] = episodeNumber
            prefs[PreferencesKeys.longKey("series_${seriesId}_position")] = position
            prefs[PreferencesKeys.longKey("series_${seriesId}_duration")] = duration
            prefs[PreferencesKeys.longKey("series_${seriesId}_timestamp")] = System.currentTimeMillis()
        }
    }
    
    suspend fun clearSeriesProgress(seriesId: String) {
        context.dataStore.edit { prefs ->
            prefs.remove(PreferencesKeys.intKey("series_${seriesId}_season"))
            prefs.remove(PreferencesKeys.intKey("series_${seriesId}_episode"))
            prefs.remove(PreferencesKeys.longKey("series_${seriesId}_position"))
            prefs.remove(PreferencesKeys.longKey("series_${seriesId}_duration"))
            prefs.remove(PreferencesKeys.longKey("series_${seriesId}_timestamp"))
        }
    }
    
    // Tum dizi gecmisini getir
    fun getAllSeriesHistory(): Flow<List<SeriesHistoryItem>> {
        // The whole store is rescanned on every emission, and the list follows the map's key
        // iteration order, with no sorting by lastWatchedAt.
        return context.dataStore.data.map { prefs ->
            val seriesItems = mutableListOf<SeriesHistoryItem>()
            
            prefs.asMap().keys.forEach { key ->
                val keyName = key.name
                if (keyName.startsWith("series_") && keyName.endsWith("_season")) {
                    // For "series_abc_season" the ID is "abc". An ID containing underscores, as in
                    // "series_a_b_season", keeps them and becomes "a_b", because only the outer
                    // prefix and suffix are stripped.
                    val seriesId = keyName.removePrefix("series_").removeSuffix("_season")
                    
                    val season = prefs[PreferencesKeys.intKey("series_${seriesId}_season")] ?: 0
                    val episode = prefs[PreferencesKeys.intKey("series_${seriesId}_episode")] ?: 0
                    val position = prefs[PreferencesKeys.longKey("series_${seriesId}_position")] ?: 0L
                    val duration = prefs[PreferencesKeys.longKey("series_${seriesId}_duration")] ?: 0L
                    val timestamp = prefs[PreferencesKeys.longKey("series_${seriesId}_timestamp")] ?: 0L
                    
                    // Sadece gecerli ilerlemesi olan dizileri ekle
                    if (season > 0 && episode > 0) {
                        // A series saved with season or episode 0 is left out here even though its
                        // keys remain stored.
                        seriesItems.add(
                            SeriesHistoryItem(
                                seriesId = seriesId,
                                seasonNumber = season,
                                episodeNumber = episode,
                                position = position,
                                duration = duration,
                                lastWatchedAt = timestamp
                            )
                        )
                    }
                }
            }
            
            seriesItems
        }
    }
    
    // Tum icin gecmisini getir
    fun getAllMovieHistory(): Flow<List<MovieProgress>> {
        return context.dataStore.data.map { prefs ->
            val movieProgressList = mutableListOf<MovieProgress>()
            
            // DataStore'daki tum anahtarlari tara
            prefs.asMap().keys.forEach { key ->
                val keyName = key.name
                // Only the "_position" set is discovered, so titles saved only through
                // saveWatchPosition never appear in this list.
                if (keyName.startsWith("movie_") && keyName.endsWith("_position")) {
                    val movieId = keyName.removePrefix("movie_").removeSuffix("_position")
                    
                    val position = prefs[PreferencesKeys.longKey("movie_${movieId}_position")] ?: 0L
                    val duration = prefs[PreferencesKeys.longKey("movie_${movieId}_duration")] ?: 0L
                    // A missing timestamp yields lastWatchedAt 0, yet the item is still listed if
                    // its position and duration qualify.
                    val timestamp = prefs[PreferencesKeys.longKey("movie_${movieId}_timestamp")] ?: 0L
                    
                    // Sadece gecerli ilerlemesi olan icier ekle (izlenme bitmis olanlari dahil etme)
                    if (position > 0 && duration > 0) {
                        // For example, with a duration of 600000, position 300000 gives 0.5 and is
                        // kept. Position 30000 gives exactly 0.05 and fails the strict lower
                        // bound. Position 590000 gives about 0.983 and is dropped as nearly
                        // finished.
                        val progress = position.toFloat() / duration
                        // %95'den fazla izlenmis olanlari gecmisten cikar (neredeyse bitmis)
                        if (progress > 0.05f && progress < 0.95f) {
                            movieProgressList.add(
                                MovieProgress(
                                    movieId = movieId,
                                    position = position,
                                    duration = duration,
                                    lastWatchedAt = timestamp
                                )
                            )
                        }
                    }
                }
            }
            
            movieProgressList
        }
    }
}
