package com.zalvatro.btv11.data.repository

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zalvatro.btv11.data.models.SearchResult

/**
 * Repositorio para gestionar el historial de búsquedas
 */
class SearchHistoryRepository(context: Context) {
    
    companion object {
        private const val KEY_SEARCH_RESULTS_HISTORY = "search_results_history"
        private const val MAX_HISTORY_SIZE = 20
    }
    
    private val prefs: SharedPreferences = context.getSharedPreferences("search_history", Context.MODE_PRIVATE)
    private val gson = Gson()
    
    /**
     * Obtiene el historial de búsquedas guardado
     */
    fun getSearchResultsHistory(): List<SearchResult> {
        val historyJson = prefs.getString(KEY_SEARCH_RESULTS_HISTORY, null)
        if (historyJson == null) return emptyList()
        
        return try {
            // Gson needs a TypeToken to keep the List element type, which erasure would otherwise
            // drop.
            val type = object : TypeToken<List<SearchResult>>() {}.type
            // Stored "null" JSON gives null here, and malformed JSON throws, so bad data reads as
            // empty and the next save replaces it.
            gson.fromJson(historyJson, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }
    
    /**
     * Guarda un resultado de búsqueda al inicio del historial
     * Mantiene como máximo MAX_HISTORY_SIZE (20) elementos, eliminando duplicados
     */
    fun saveSearchResult(result: SearchResult) {
        // Entries match on id and type together, so saving an item again moves it to the front.
        val currentHistory = getSearchResultsHistory().toMutableList()
        
        // Remover si ya existe (basado en ID y tipo)
        currentHistory.removeAll { existingResult ->
            existingResult.id == result.id && existingResult.type == result.type
        }
        
        // Agregar al inicio
        currentHistory.add(0, result)
        
        // Mantener solo los últimos MAX_HISTORY_SIZE elementos
        if (currentHistory.size > MAX_HISTORY_SIZE) {
            // Lists saved here hold at most 20 after dedupe, so one insert reaches at most 21. For
            // example, 20 stored plus a new id gives 21, and the oldest is dropped.
            currentHistory.removeAt(currentHistory.size - 1)
        }
        
        // Guardar
        val historyJson = gson.toJson(currentHistory)
        prefs.edit().putString(KEY_SEARCH_RESULTS_HISTORY, historyJson).apply()
    }
    
    /**
     * Remueve un resultado de búsqueda específico del historial
     */
    fun removeSearchResult(result: SearchResult) {
        val currentHistory = getSearchResultsHistory().toMutableList()
        
        // Remover basado en ID y tipo
        currentHistory.removeAll { existingResult ->
            existingResult.id == result.id && existingResult.type == result.type
        }
        
        // Guardar
        val historyJson = gson.toJson(currentHistory)
        prefs.edit().putString(KEY_SEARCH_RESULTS_HISTORY, historyJson).apply()
    }
    
    /**
     * Limpia todo el historial de búsquedas
     */
    fun clearSearchHistory() {
        prefs.edit().remove(KEY_SEARCH_RESULTS_HISTORY).apply()
    }
}
