/*
 * Top-level JSON reply holding one page of movie categories, each with its movies.
 */
package com.zalvatro.btv11.data.models

import com.google.gson.annotations.SerializedName

/**
 * pagina defaults to 1.
 */
data class MoviesResponse(
    @SerializedName("tipo") val tipo: String = "",
    @SerializedName("pagina") val pagina: Int = 1,
    @SerializedName("timestamp") val timestamp: String = "",
    @SerializedName("categorias") val categorias: List<MovieCategory> = emptyList()
)
