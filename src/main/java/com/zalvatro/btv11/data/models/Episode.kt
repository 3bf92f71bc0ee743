/*
 * Gson reads one episode from JSON, mapping temporada and capitulo to Int and the other three
 * keys, including "url_video", to strings.
 */
package com.zalvatro.btv11.data.models

import com.google.gson.annotations.SerializedName

data class Episode(
    @SerializedName("nombre") val nombre: String,
    @SerializedName("temporada") val temporada: Int,
    @SerializedName("capitulo") val capitulo: Int,
    @SerializedName("url_video") val urlVideo: String,
    @SerializedName("sinopsis") val sinopsis: String
)
