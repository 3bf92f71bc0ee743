/*
 * Immutable snapshot of a live TV load: loading flag, channel categories and error.
 */
package com.zalvatro.btv11.viewmodel

import com.zalvatro.btv11.data.models.ChannelCategory

data class LiveTVUiState(
    val isLoading: Boolean = false,
    val categories: List<ChannelCategory> = emptyList(),
    val error: String? = null
)
