/*
 * Calls the API search on the IO dispatcher and wraps the outcome in a Result, so callers get an
 * error value instead of a thrown exception.
 */
package com.zalvatro.btv11.data.repository

import com.zalvatro.btv11.data.api.ApiService
import com.zalvatro.btv11.data.models.SearchResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SearchRepository(
    private val apiService: ApiService
) {
    
    suspend fun search(query: String): Result<List<SearchResult>> = withContext(Dispatchers.IO) {
        return@withContext try {
            val response = apiService.search(query)
            // Only status 1 yields the results; any other code becomes a failure carrying the
            // status description.
            if (response.status == 1) {
                Result.success(response.results)
            } else {
                Result.failure(Exception(response.statusDescription))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
