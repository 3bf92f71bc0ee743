package com.zalvatro.btv11.data.repository

import com.zalvatro.btv11.data.api.ApiService
import com.zalvatro.btv11.data.models.MovieCategory

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MoviesRepository(
    private val apiService: ApiService
) {
    
    suspend fun getMovies(url: String): Result<List<MovieCategory>> = withContext(Dispatchers.IO) {
        return@withContext try {
            // url already carries the page parameter; callers get the categorias list or the
            // thrown exception as a failure.
            val response = apiService.getMovies(url)
            Result.success(response.categorias)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
