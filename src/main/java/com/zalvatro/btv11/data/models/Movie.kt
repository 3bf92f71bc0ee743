/*
 * Holds one movie as Gson reads it from JSON, with each property bound to its SerializedName key
 * and nested Video objects in videos.
 */
package com.zalvatro.btv11.data.models

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so Movie() gives empty strings, zero views and no videos, while
 * anio and duracion are kept as text.
 */
data class Movie(
    @SerializedName("cve") val cve: String = "",
    @SerializedName("titulo_latino") val tituloLatino: String = "",
    @SerializedName("anio") val anio: String = "",
    @SerializedName("poster") val poster: String = "",
    @SerializedName("fondo") val fondo: String = "",
    @SerializedName("duracion") val duracion: String = "",
    @SerializedName("pais") val pais: String = "",
    @SerializedName("director") val director: String = "",
    @SerializedName("clasificacion") val clasificacion: String = "",
    @SerializedName("reparto") val reparto: String = "",
    @SerializedName("trailer") val trailer: String = "",
    @SerializedName("views_count") val viewsCount: Int = 0,
    @SerializedName("sinopsis") val sinopsis: String = "",
    @SerializedName("videos") val videos: List<Video> = emptyList()
)
