package com.zalvatro.btv11.viewmodel

import com.zalvatro.btv11.data.models.Section

// ─────────────────────────────────────────
// UI State
// ─────────────────────────────────────────
data class HomeUiState(
    val isLoading: Boolean = false,
    val sections: List<Section> = emptyList(),
    val error: String? = null
)
