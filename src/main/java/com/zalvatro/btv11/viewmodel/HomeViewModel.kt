/*
 * Loads the home sections from the API and exposes them as a HomeUiState flow. Construction starts
 * the first load, and loadSections can be called again to reload.
 */
package com.zalvatro.btv11.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalvatro.btv11.data.api.RetrofitInstance
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class HomeViewModel : ViewModel() {

    private val _state = MutableStateFlow(HomeUiState())
    val state: StateFlow<HomeUiState> = _state.asStateFlow()

    init {
        loadSections()
    }

    fun loadSections() {
        // The request runs in viewModelScope, so it is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            // Mostramos indicador de carga mientras se obtienen los datos
            _state.value = HomeUiState(isLoading = true)

            try {
                val response = RetrofitInstance.api.getSections()
                _state.value = HomeUiState(
                    isLoading = false,
                    sections = response.sections
                )
            } catch (e: Exception) {
                // On any failure the state holds only the error and no sections, and a null
                // exception message becomes the generic fallback.
                _state.value = HomeUiState(
                    isLoading = false,
                    error = e.message ?: "Error desconocido"
                )
            }
        }
    }
}
