/*
 * Immutable snapshot of an episodes load: loading flag, seasons and error.
 */
package com.zalvatro.btv11.viewmodel

import com.zalvatro.btv11.data.models.Season

data class EpisodesUiState(
    val isLoading: Boolean = false,
    val seasons: List<Season> = emptyList(),
    val error: String? = null
)
