/*
 * Groups movies under a named category from JSON, and total is read as sent rather than counted
 * from contenido.
 */
package com.zalvatro.btv11.data.models

import com.google.gson.annotations.SerializedName

data class MovieCategory(
    @SerializedName("cve") val cve: String = "",
    @SerializedName("nombre") val nombre: String = "",
    @SerializedName("total") val total: Int = 0,
    @SerializedName("contenido") val contenido: List<Movie> = emptyList()
)
