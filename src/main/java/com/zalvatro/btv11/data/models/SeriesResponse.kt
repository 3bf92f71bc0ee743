/*
 * Top-level series payload holding a type, page number and timestamp, and wrapping the list of
 * categories.
 */
package com.zalvatro.btv11.data.models

import com.google.gson.annotations.SerializedName

/**
 * The page defaults to 1 rather than 0 when it is absent.
 */
data class SeriesResponse(
    @SerializedName("tipo")
    val tipo: String = "",
    @SerializedName("pagina")
    val pagina: Int = 1,
    @SerializedName("timestamp")
    val timestamp: String = "",
    @SerializedName("categorias")
    val categorias: List<SeriesCategory> = emptyList()
)
