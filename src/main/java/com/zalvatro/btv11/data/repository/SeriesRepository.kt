/*
 * Fetches the series categories for the given API path on the IO dispatcher and returns them in a
 * Result.
 */
package com.zalvatro.btv11.data.repository

import com.zalvatro.btv11.data.api.ApiService
import com.zalvatro.btv11.data.models.SeriesCategory

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SeriesRepository(
    private val apiService: ApiService
) {
    
    suspend fun getSeries(apiPath: String): Result<List<SeriesCategory>> = withContext(Dispatchers.IO) {
        return@withContext try {
            val response = apiService.getSeries(apiPath)
            // Only the response's categories list is passed on; a thrown exception becomes a
            // failure.
            Result.success(response.categorias)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
