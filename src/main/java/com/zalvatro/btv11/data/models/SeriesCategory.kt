/*
 * Groups series under a named category, with a count and the list of its series.
 */
package com.zalvatro.btv11.data.models

import com.google.gson.annotations.SerializedName

/**
 * The total is read from the JSON as is, not derived from the size of contenido.
 */
data class SeriesCategory(
    @SerializedName("cve")
    val cve: String = "",
    @SerializedName("nombre")
    val nombre: String = "",
    @SerializedName("total")
    val total: Int = 0,
    @SerializedName("contenido")
    val contenido: List<Series> = emptyList()
)
