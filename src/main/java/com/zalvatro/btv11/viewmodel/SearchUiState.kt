package com.zalvatro.btv11.viewmodel

import com.zalvatro.btv11.data.models.SearchResult

/**
 * Estado de la UI de búsqueda
 */
data class SearchUiState(
    val query: String = "",
    val results: List<SearchResult> = emptyList(),
    val resultsHistory: List<SearchResult> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val selectedResultIndex: Int = 0
)
