/*
 * Movies screen state made of vals: a loading flag, categories, an optional error, and scroll and
 * selection indexes that all default to zero.
 */
package com.zalvatro.btv11.viewmodel

import com.zalvatro.btv11.data.models.MovieCategory

data class MoviesUiState(
    val isLoading: Boolean = false,
    val categories: List<MovieCategory> = emptyList(),
    val error: String? = null,
    val scrollPosition: Int = 0,
    val selectedCategoryIndex: Int = 0,
    val selectedMovieIndex: Int = 0
)
