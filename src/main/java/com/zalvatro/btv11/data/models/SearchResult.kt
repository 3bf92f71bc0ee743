package com.zalvatro.btv11.data.models

import com.google.gson.annotations.SerializedName

/**
 * Built by Gson from search JSON; Gson can leave non-null fields null when the payload omits them.
 */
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
     * Missing backdrop falls back to the poster; numbers become strings, e.g. id 42 becomes "42".
     */
    fun toMovie(): Movie {
        return Movie(
            idPeliculaMongo = id.toString(),
            titulo = title,
            year = releaseYear.toString(),
            imagenPelicula = poster,
            imgFondo = fondo ?: poster,
            duracion = duracion ?: "0",
            pais = pais ?: "",
            directores = director ?: "",
            clasificacion = clasificacion ?: "",
            cast = reparto ?: "",
            estudios = "",
            meGusta = 0,
            sinopsis = sinopsis ?: "",
            urlVideos = if (urlVideo != null) listOf(
                Video(nameVideo = "Default", urlVideo = urlVideo)
            ) else emptyList()
        )
    }

    /**
     * Both titles reuse title, since a search result carries only one.
     */
    fun toSeries(): Series {
        return Series(
            idSerieMongo = id.toString(),
            titulo = title,
            tituloOriginal = title,
            sinopsis = sinopsis ?: "",
            releaseYear = releaseYear.toString(),
            clasificacion = clasificacion ?: "",
            imagenPortada = poster,
            fondoCortina = fondo ?: poster,
            reparto = reparto ?: "",
            directores = director ?: "",
            estudios = "",
            meGusta = 0,
            meGustaBD = 0
        )
    }
}
