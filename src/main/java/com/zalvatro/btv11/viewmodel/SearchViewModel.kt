package com.zalvatro.btv11.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalvatro.btv11.data.api.RetrofitInstance
import com.zalvatro.btv11.data.repository.SearchHistoryRepository
import com.zalvatro.btv11.data.repository.SearchRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel para búsqueda global
 */
class SearchViewModel(application: Application) : AndroidViewModel(application) {
    
    private val searchRepository = SearchRepository(RetrofitInstance.api)
    val searchHistoryRepository = SearchHistoryRepository(application)
    
    val _uiState = MutableStateFlow(SearchUiState())
    val uiState: StateFlow<SearchUiState> = _uiState.asStateFlow()
    
    init {
        loadSearchHistory()
    }
    
    /**
     * Realiza una búsqueda con el query dado
     */
    fun search(query: String) {
        // A blank query never reaches the repository; it only resets the search.
        if (query.isBlank()) {
            clearSearch()
            return
        }
        
        viewModelScope.launch {
            // The query is stored and the old error dropped before the request.
            _uiState.value = _uiState.value.copy(
                query = query,
                isLoading = true,
                error = null
            )
            
            // On success the selection goes back to 0 so it points into the new list. On failure
            // the list is emptied, and a null message falls back to fixed text. An answer to a
            // query that a newer search has replaced is dropped; that search clears isLoading.
            val result = searchRepository.search(query)
            if (_uiState.value.query != query && _uiState.value.query.isNotEmpty()) return@launch
            result
                .onSuccess { results ->
                    _uiState.value = _uiState.value.copy(
                        results = results,
                        isLoading = false,
                        selectedResultIndex = 0
                    )
                }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(
                        results = emptyList(),
                        isLoading = false,
                        error = error.message ?: "Error desconocido"
                    )
                }
        }
    }
    
    /**
     * Limpia la búsqueda actual
     */
    fun clearSearch() {
        // History and isLoading are left as they are, so stored history stays visible after
        // clearing.
        _uiState.value = _uiState.value.copy(
            query = "",
            results = emptyList(),
            error = null,
            selectedResultIndex = 0
        )
    }
    
    /**
     * Carga el historial de búsquedas recientes
     */
    fun loadSearchHistory() {
        val history = searchHistoryRepository.getSearchResultsHistory()
        _uiState.value = _uiState.value.copy(
            resultsHistory = history
        )
    }
}
