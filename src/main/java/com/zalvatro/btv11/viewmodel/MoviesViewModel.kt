package com.zalvatro.btv11.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalvatro.btv11.data.api.RetrofitInstance
import com.zalvatro.btv11.data.models.Movie
import com.zalvatro.btv11.data.models.MovieCategory
import com.zalvatro.btv11.data.repository.MoviesRepository
import com.zalvatro.btv11.data.repository.WatchHistoryRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MoviesViewModel(application: Application) : AndroidViewModel(application) {
    
    private val moviesRepository = MoviesRepository(RetrofitInstance.api)
    private val watchHistoryRepository = WatchHistoryRepository(application)
    
    private val _uiState = MutableStateFlow(MoviesUiState())
    val uiState: StateFlow<MoviesUiState> = _uiState.asStateFlow()
    
    /**
     * Flattened copy of every movie in the loaded categories, rebuilt after each successful page.
     * It is only used to match history entries by cve.
     */
    private var movies: List<Movie> = emptyList() // Lista plana para el continue watching
    
    private var categories: List<MovieCategory> = emptyList()
    private var page = 1
    private var hasMorePages = true
    /**
     * Only guards load-more requests. A full reload can start while another request is still
     * running.
     */
    private var loadingMore = false
    /** Counts full loads; a request started before the latest one drops its answer. */
    private var loadGeneration = 0
    var currentApiPath: String? = null
    
    /**
     * Carga las películas desde la API
     * @param apiPath Ruta del API a cargar
     */
    fun loadMovies(apiPath: String, forceReload: Boolean, loadMore: Boolean) {
        // Si estamos cargando más y ya hay una carga en progreso o no hay más páginas, ignorar
        if (loadMore && (loadingMore || !hasMorePages || currentApiPath == null)) {
            // Load-more is dropped while one is running, after an empty page, or before any path
            // has been loaded. The last case is what makes currentApiPath!! below non-null.
            return
        }
        
        // Si no estamos cargando más, actualizar la ruta actual
        if (!loadMore) {
            // Si ya tenemos las categorías cargadas y no se fuerza la recarga, solo actualizar continue watching
            if (!forceReload && currentApiPath == apiPath && _uiState.value.categories.isNotEmpty()) {
                // Same path, no force, and categories already shown: no network call is made. Only
                // the continue-watching row is rebuilt from history.
                viewModelScope.launch {
                    refreshContinueWatching()
                }
                return
            }
            
            // Resetear el estado para nueva carga
            page = 1
            // A request still running belongs to the old list: its answer is dropped, so a
            // load-more may start again.
            loadGeneration++
            loadingMore = false
            hasMorePages = true
            currentApiPath = apiPath
            
            // Replacing the whole state resets scroll and selection to defaults. The success
            // branch then carries those defaults forward.
            _uiState.value = MoviesUiState(isLoading = true)
        } else {
            // Si estamos cargando más, incrementar la página y establecer loadingMore
            page++
            loadingMore = true
        }
        
        // Example: "peliculas" on page 2 becomes "peliculas?pagina=2", and "peliculas?genero=3"
        // becomes "peliculas?genero=3&pagina=2".
        val generation = loadGeneration
        viewModelScope.launch {
            // Construir la URL completa con el parámetro de página
            // Si la ruta ya tiene parámetros, añadir "&pagina=" en lugar de "?pagina="
            val fullUrl = if (currentApiPath!!.contains("?")) {
                "$currentApiPath&pagina=$page"
            } else {
                "$currentApiPath?pagina=$page"
            }
            
            val result = moviesRepository.getMovies(fullUrl)
            if (generation != loadGeneration) return@launch
            
            result.onSuccess { newCategories ->
                // Verificar si estas categorías realmente contienen películas
                val hasMovies = newCategories.any { category -> category.contenido.isNotEmpty() }
                
                // Si no hay películas en estas categorías o es una lista vacía, no hay más páginas
                if (!hasMovies) {
                    // A page where no category has movies stops further load-more. A load-more
                    // keeps categories as they were; a first load or reload has none.
                    hasMorePages = false
                    if (!loadMore) categories = emptyList()
                } else {
                    // Si estamos cargando más, añadir a las categorías existentes
                    if (loadMore) {
                        // Crear una nueva lista
                        val updatedCategories = categories.toMutableList()
                        
                        // Unir el contenido de las categorías existentes o añadir las nuevas
                        newCategories.forEach { newCategory ->
                            val existingCategoryIndex = updatedCategories.indexOfFirst { it.cve == newCategory.cve }
                            
                            // Categories are matched by cve. New movies are appended after the
                            // existing ones; categories not seen before go at the end.
                            if (existingCategoryIndex != -1) {
                                // Crear una nueva lista de películas
                                val existingContent = updatedCategories[existingCategoryIndex].contenido.toMutableList()
                                existingContent.addAll(newCategory.contenido)
                                
                                // Crear una nueva categoría con el contenido actualizado
                                updatedCategories[existingCategoryIndex] = updatedCategories[existingCategoryIndex].copy(
                                    contenido = existingContent
                                )
                            } else {
                                // Añadir la categoría completa si no existe
                                updatedCategories.add(newCategory)
                            }
                        }
                        
                        // Actualizar la lista de categorías
                        categories = updatedCategories
                    } else {
                        // Primera carga o recarga
                        categories = newCategories
                    }
                }
                
                // Actualizar la lista plana para el continue watching
                movies = categories.flatMap { it.contenido }
                
                // Añadir la categoría de continuar viendo
                val updatedCategories = createCategoriesWithContinueWatching(categories)
                
                // Preservar el estado de posición actual
                val currentState = _uiState.value
                
                // The state is built fresh, so any previous error is cleared. Scroll and selection
                // are copied from the current state.
                _uiState.value = MoviesUiState(
                    isLoading = false,
                    categories = updatedCategories,
                    scrollPosition = currentState.scrollPosition,
                    selectedCategoryIndex = currentState.selectedCategoryIndex,
                    selectedMovieIndex = currentState.selectedMovieIndex
                )
                
                // Marcar que ya no estamos cargando más
                loadingMore = false
            }.onFailure { error ->
                if (!loadMore) {
                    // Solo mostrar error si no estamos cargando más
                    _uiState.value = MoviesUiState(
                        isLoading = false,
                        error = error.message ?: "Error desconocido"
                    )
                } else {
                    // Si fallamos al cargar más, simplemente restaurar el estado
                    android.util.Log.e("MoviesViewModel", "Error al cargar más: ${error.message}")
                    // Undoing the increment makes the next load-more request the same page again.
                    // The visible list and state stay unchanged.
                    page-- // Revertir el incremento de página
                }
                
                // Marcar que ya no estamos cargando más
                loadingMore = false
            }
        }
    }
    
    /**
     * Actualiza la categoría de continuar viendo en el estado actual
     */
    private suspend fun refreshContinueWatching() {
        // Reuses the cached categories, which never include the continue-watching row, so it
        // cannot be added twice.
        val updatedCategories = createCategoriesWithContinueWatching(categories)
        _uiState.value = _uiState.value.copy(categories = updatedCategories)
    }
    
    /**
     * Crea una lista de categorías que incluye la categoría "Continuar viendo"
     * @param originalCategories Lista original de categorías
     * @return Lista de categorías con la categoría de continuar viendo al inicio
     */
    private suspend fun createCategoriesWithContinueWatching(originalCategories: List<MovieCategory>): List<MovieCategory> {
        // Obtener el historial de películas
        val movieHistory = watchHistoryRepository.getAllMovieHistory().first()
        
        android.util.Log.d("MoviesViewModel", "Historial de películas: ${movieHistory.size} items")
        android.util.Log.d("MoviesViewModel", "Películas disponibles: ${movies.size} items")
        
        // first() reads one snapshot of the history. With no history, the categories come back
        // unchanged.
        if (movieHistory.isNotEmpty()) {
            // Crear un conjunto con los IDs de películas en la categoría actual para verificación rápida
            val currentMovieIds = movies.map { it.cve }.toSet()
            android.util.Log.d("MoviesViewModel", "IDs de películas actuales (primeros 5): ${currentMovieIds.take(5)}")
            android.util.Log.d("MoviesViewModel", "IDs en historial (primeros 10): ${movieHistory.take(10).map { it.movieId }}")
            
            // Obtener todas las películas del historial que existen en la categoría actual
            // pero ordenadas por fecha de reproducción (más reciente primero)
            val continueWatchingMovies = movieHistory
                .sortedByDescending { it.lastWatchedAt } // Ordenar por fecha más reciente
                .mapNotNull { progress ->
                    val isInCurrentMovies = currentMovieIds.contains(progress.movieId)
                    android.util.Log.d("MoviesViewModel", "Película ${progress.movieId} está en movies: $isInCurrentMovies")
                    
                    // Only movies present in the pages loaded so far can appear. History entries
                    // for movies not yet loaded are skipped.
                    val movie = if (isInCurrentMovies) {
                        movies.find { it.cve == progress.movieId }
                    } else null
                    
                    android.util.Log.d("MoviesViewModel", "Película del historial ${progress.movieId} encontrada: ${movie != null}")
                    if (movie != null) {
                        android.util.Log.d("MoviesViewModel", "Película: ${movie.tituloLatino}")
                    }
                    movie
                }
                .take(20) // Limitar a las últimas 20 películas reproducidas
            
            android.util.Log.d("MoviesViewModel", "Películas para continuar viendo: ${continueWatchingMovies.size}")
            
            // Imprimir información detallada sobre las películas para continuar viendo
            if (continueWatchingMovies.isNotEmpty()) {
                android.util.Log.d("MoviesViewModel", "Detalle de películas para continuar viendo:")
                continueWatchingMovies.forEach { movie ->
                    android.util.Log.d("MoviesViewModel", "- Película: ${movie.tituloLatino}, ID: ${movie.cve}")
                }
            }
            
            if (continueWatchingMovies.isNotEmpty()) {
                // Holds at most 20 matched movies, newest lastWatchedAt first. Load-more merges
                // into categories, never into this row.
                val continueWatchingCategory = MovieCategory(
                    cve = "continue_watching",
                    nombre = "📺 Continuar Viendo",
                    contenido = continueWatchingMovies
                )
                
                // Prepending this row shifts every other category index by one, so
                // selectedCategoryIndex refers to a different row when it appears or disappears.
                android.util.Log.d("MoviesViewModel", "Añadiendo categoría Continuar Viendo con ${continueWatchingMovies.size} películas")
                
                // Poner la categoría de continuar viendo al inicio
                return listOf(continueWatchingCategory) + originalCategories
            }
        }
        
        // Si no hay películas para continuar viendo, devolver las categorías originales
        return originalCategories
    }
    
    /**
     * Refresca las películas del historial
     */
    fun refresh() {
        viewModelScope.launch {
            refreshContinueWatching()
        }
    }
    
    /**
     * Actualiza la posición de paginación
     */
    fun updatePagination(selectedCategoryIndex: Int, selectedMovieIndex: Int, scrollPosition: Int) {
        // Stores the UI position only and triggers no loading. It survives later page loads
        // because the success branch copies it.
        _uiState.value = _uiState.value.copy(
            scrollPosition = scrollPosition,
            selectedCategoryIndex = selectedCategoryIndex,
            selectedMovieIndex = selectedMovieIndex
        )
    }
}
