/*
 * Fetches the section list from the API on the IO dispatcher and returns it wrapped in a Result.
 */
package com.zalvatro.btv11.data.repository

import com.zalvatro.btv11.data.api.ApiService
import com.zalvatro.btv11.data.models.Section

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SectionsRepository(
    private val apiService: ApiService
) {
    
    suspend fun getSections(): Result<List<Section>> = withContext(Dispatchers.IO) {
        return@withContext try {
            val response = apiService.getSections()
            Result.success(response.sections)
        } catch (e: Exception) {
            // An exception from the call becomes a failure instead of propagating to the caller.
            Result.failure(e)
        }
    }
}
