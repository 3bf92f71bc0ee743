/*
 * Holds one search hit read through Gson, with snake_case JSON keys mapped by SerializedName, and
 * converts it into a Movie or a Series model, whichever conversion the caller invokes.
 */
package com.zalvatro.btv11.data.models

import com.google.gson.annotations.SerializedName

data class SearchResult(
    val id: Int,
    val type: String,
    val title: String,
    @SerializedName("release_year") val releaseYear: Int,
    val poster: String,
    val fondo: String? = null,
    val clasificacion: String? = null,
    val pais: String? = null,
    val director: String? = null,
    val duracion: String? = null,
    val reparto: String? = null,
    val sinopsis: String? = null,
    @SerializedName("cve_cat_tipo_contenido") val cveCatTipoContenido: Int,
    @SerializedName("content_type_description") val contentTypeDescription: String,
    @SerializedName("url_video") val urlVideo: String? = null
) {
    /**
     * Turns id and releaseYear into strings and replaces missing optional text with empty strings,
     * except that a missing fondo falls back to poster and a missing duracion becomes "0"; videos
     * gets a single "Default" entry only when urlVideo is present, otherwise it is empty.
     */
    fun toMovie(): Movie {
        return Movie(
            cve = id.toString(),
            tituloLatino = title,
            anio = releaseYear.toString(),
            poster = poster,
            fondo = fondo ?: poster,
            duracion = duracion ?: "0",
            pais = pais ?: "",
            director = director ?: "",
            clasificacion = clasificacion ?: "",
            reparto = reparto ?: "",
            sinopsis = sinopsis ?: "",
            videos = if (urlVideo != null) listOf(
                Video(formato = "Default", url = urlVideo)
            ) else emptyList()
        )
    }

    /**
     * Uses the same conversions as toMovie, but title fills both tituloLatino and tituloOriginal,
     * and pais, duracion and urlVideo are not carried over.
     */
    fun toSeries(): Series {
        return Series(
            cve = id.toString(),
            tituloLatino = title,
            tituloOriginal = title,
            sinopsis = sinopsis ?: "",
            anio = releaseYear.toString(),
            clasificacion = clasificacion ?: "",
            poster = poster,
            fondo = fondo ?: poster,
            reparto = reparto ?: "",
            director = director ?: ""
        )
    }
}
