/*
 * Keeps the series screen's state: loadSeries fetches a paged catalog for a path through
 * SeriesRepository, keeps the server categories plus a flattened series list, and publishes them
 * through uiState. When watch history matches loaded series, each published list gets a "continue
 * watching" category from WatchHistoryRepository in front. Both the first-page and load-more
 * branches share the pagination fields, the generation counter and the current path. A first-page
 * load resets them before any later page is requested.
 */
package com.zalvatro.btv11.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.zalvatro.btv11.data.api.RetrofitInstance
import com.zalvatro.btv11.data.models.Series
import com.zalvatro.btv11.data.models.SeriesCategory
import com.zalvatro.btv11.data.repository.SeriesRepository
import com.zalvatro.btv11.data.repository.WatchHistoryRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class SeriesViewModel(application: Application) : AndroidViewModel(application) {
    private val seriesRepository = SeriesRepository(RetrofitInstance.api)
    private val watchHistoryRepository = WatchHistoryRepository(application)
    private val _uiState = MutableStateFlow(SeriesUiState())
    val uiState: StateFlow<SeriesUiState> = _uiState.asStateFlow()

    /**
     * Path of the last first-page load; load-more builds its URL from it and does nothing while it
     * is null.
     */
    var currentApiPath: String? = null
    /**
     * Every series from categories, flattened and rebuilt after each handled response; only series
     * in it can appear in the history category.
     */
    private var allSeries: List<Series> = emptyList()
    private var categories: List<SeriesCategory> = emptyList()

    // Pagination state
    private var currentPage = 1
    /**
     * Set from the start of a load-more until its response is handled, so a second load-more call
     * in that time returns at once.
     */
    private var isLoadingMore = false
    /**
     * Cleared when a response holds no series; load-more then does nothing until a first-page load
     * sets it again.
     */
    private var hasMorePages = true
    /** Counts full loads; a request started before the latest one drops its answer. */
    private var loadGeneration = 0

    /**
     * Refresca SOLO la categoría "Continuar Viendo" sin re-cargar todas las series.
     */
    suspend fun refreshContinueWatching() {
        // Built from the categories kept without the history entry, so the old history category is
        // replaced rather than stacked.
        val updatedCategories = createCategoriesWithContinueWatching(categories)
        _uiState.value = _uiState.value.copy(categories = updatedCategories)
    }

    /**
     * Crea categorías con "Continuar Viendo" como primera categoría si hay series en progreso.
     */
    private suspend fun createCategoriesWithContinueWatching(
        baseCategories: List<SeriesCategory>
    ): List<SeriesCategory> {
        // Uses only the current value of the history flow, not later updates.
        val history = watchHistoryRepository.getAllSeriesHistory().first()

        if (history.isEmpty()) return baseCategories

        // Filtrar solo series que existen en el catálogo actual
        val seriesIds = allSeries.map { it.cve }.toSet()
        // Newest watch first; entries with no matching loaded series are dropped and at most 20
        // remain, so 25 matches yield the 20 most recent.
        val seriesInProgress = history
            .sortedByDescending { it.lastWatchedAt }
            .mapNotNull { item ->
                if (seriesIds.contains(item.seriesId)) allSeries.find { it.cve == item.seriesId } else null
            }
            .take(20)

        if (seriesInProgress.isEmpty()) return baseCategories

        val continueWatchingCategory = SeriesCategory(
            cve = "continue_watching",
            nombre = "📺 Continuar Viendo",
            contenido = seriesInProgress
        )

        return listOf(continueWatchingCategory) + baseCategories
    }

    /**
     * Carga series de apiPath. Con loadMore pide la página siguiente
     * y la fusiona con las categorías ya cargadas.
     */
    fun loadSeries(apiPath: String, forceReload: Boolean = false, loadMore: Boolean = false) {
        if (!loadMore) {
            // First page load (or reload)
            if (!forceReload && apiPath == currentApiPath && _uiState.value.categories.isNotEmpty()) {
                // Same path, already shown and not forced: no network request, only the history
                // category is rebuilt.
                viewModelScope.launch {
                    refreshContinueWatching()
                }
                return
            }

            currentPage = 1
            hasMorePages = true
            // A request still running belongs to the old list: its answer is dropped, so a
            // load-more may start again.
            loadGeneration++
            isLoadingMore = false
            currentApiPath = apiPath
            // Replaces the whole state, so old categories, error, scroll and selection are cleared
            // while the first page loads.
            _uiState.value = SeriesUiState(isLoading = true)
        } else {
            // Load more
            if (isLoadingMore || !hasMorePages || currentApiPath == null) return
            // The page advances before the request; a failed load-more steps it back so the same
            // page is asked for next time.
            currentPage++
            isLoadingMore = true
        }

        // Captured now so the coroutine can tell whether a newer first-page load started while it
        // waited.
        val generation = loadGeneration
        viewModelScope.launch {
            val baseUrl = currentApiPath!!
            val separator = if (baseUrl.contains("?")) "&" else "?"
            // For a base of "list?type=1" on page 3 this gives "list?type=1&pagina=3"; a base
            // without "?" gives "list?pagina=3".
            val paginatedPath = "$baseUrl${separator}pagina=$currentPage"

            val result = seriesRepository.getSeries(paginatedPath)
            // A stale answer leaves all state alone; the reload that made it stale has already
            // cleared isLoadingMore.
            if (generation != loadGeneration) return@launch
            // A response counts as a page only if some category has series; anything else is taken
            // as the end of results.
            result.onSuccess { newCategories ->
                if (newCategories.isNotEmpty() && newCategories.any { it.contenido.isNotEmpty() }) {
                    if (loadMore) {
                        // Merge new results with existing (by category, add page series)
                        val merged = categories.toMutableList()
                        // Categories match by cve: a known one gets this page's series after its
                        // own, so 20 plus 20 gives 40; an unknown one goes at the end.
                        newCategories.forEach { newCat ->
                            val existingIdx = merged.indexOfFirst { it.cve == newCat.cve }
                            if (existingIdx != -1) {
                                merged[existingIdx] = merged[existingIdx].copy(
                                    contenido = merged[existingIdx].contenido + newCat.contenido
                                )
                            } else {
                                merged.add(newCat)
                            }
                        }
                        categories = merged
                    } else {
                        categories = newCategories
                    }
                } else {
                    // After a load-more, the categories already shown stay as they were.
                    hasMorePages = false
                    // A first load or reload with no series shows none, not the previous path's.
                    if (!loadMore) categories = emptyList()
                    android.util.Log.d("SeriesViewModel", "🏁 Reached end of results")
                }

                allSeries = categories.flatMap { it.contenido }

                // ✨ Crear categoría "Continuar Viendo" si hay historial
                val categoriesWithContinue = createCategoriesWithContinueWatching(categories)

                // Scroll and selection are carried over; after a first-page load they are those of
                // the fresh state set when loading began.
                _uiState.value = SeriesUiState(
                    isLoading = false,
                    categories = categoriesWithContinue,
                    scrollPosition = _uiState.value.scrollPosition,
                    selectedCategoryIndex = _uiState.value.selectedCategoryIndex,
                    selectedSeriesIndex = _uiState.value.selectedSeriesIndex
                )
                isLoadingMore = false
            }.onFailure { error ->
                if (!loadMore) {
                    // A failed first page leaves only the error in the state; a failed load-more
                    // keeps the shown list.
                    _uiState.value = SeriesUiState(
                        isLoading = false,
                        error = error.message ?: "Error desconocido"
                    )
                } else {
                    currentPage-- // Revert page count on failure
                }
                isLoadingMore = false
            }
        }
    }

    fun refresh() {
        viewModelScope.launch { refreshContinueWatching() }
    }

    /**
     * Stores the screen position in uiState; the next first-page load resets it.
     */
    fun updatePagination(categoryIndex: Int, seriesIndex: Int, scrollPosition: Int) {
        _uiState.value = _uiState.value.copy(
            selectedCategoryIndex = categoryIndex,
            selectedSeriesIndex = seriesIndex,
            scrollPosition = scrollPosition
        )
    }
}
