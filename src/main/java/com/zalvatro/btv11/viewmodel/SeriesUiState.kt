package com.zalvatro.btv11.viewmodel

import com.zalvatro.btv11.data.models.SeriesCategory

/**
 * Estado de la UI de series (categorías y contenido)
 */
data class SeriesUiState(
    val isLoading: Boolean = false,
    val categories: List<SeriesCategory> = emptyList(),
    val error: String? = null,
    val scrollPosition: Int = 0,
    val selectedCategoryIndex: Int = 0,
    val selectedSeriesIndex: Int = 0
)
