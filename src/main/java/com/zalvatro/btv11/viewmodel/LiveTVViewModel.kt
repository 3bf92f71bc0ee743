/*
 * Loads live TV categories from the given API path and publishes loading, result or error as one
 * read-only state flow, with each step replacing the whole state.
 */
package com.zalvatro.btv11.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalvatro.btv11.data.api.RetrofitInstance
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LiveTVViewModel : ViewModel() {
    private val _uiState = MutableStateFlow(LiveTVUiState())
    val uiState: StateFlow<LiveTVUiState> = _uiState.asStateFlow()

    fun loadChannels(apiPath: String) {
        viewModelScope.launch {
            // Starting from a fresh state drops the categories or error left by any earlier load.
            _uiState.value = LiveTVUiState(isLoading = true)
            try {
                val response = RetrofitInstance.api.getChannels(apiPath)
                _uiState.value = LiveTVUiState(isLoading = false, categories = response.categorias)
            } catch (e: Exception) {
                // A null message falls back to fixed text, so a failure always leaves error
                // non-null.
                _uiState.value = LiveTVUiState(isLoading = false, error = e.message ?: "Error desconocido")
            }
        }
    }
}
