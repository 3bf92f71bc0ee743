/*
 * Holds one series record as Gson reads it from JSON, mapping each Spanish key to a Kotlin
 * property.
 */
package com.zalvatro.btv11.data.models

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor; a key missing from the
 * JSON then keeps its empty string or zero.
 */
data class Series(
    @SerializedName("cve")
    val cve: String = "",
    @SerializedName("titulo_latino")
    val tituloLatino: String = "",
    @SerializedName("titulo_original")
    val tituloOriginal: String = "",
    @SerializedName("sinopsis")
    val sinopsis: String = "",
    @SerializedName("anio")
    val anio: String = "",
    @SerializedName("clasificacion")
    val clasificacion: String = "",
    @SerializedName("poster")
    val poster: String = "",
    @SerializedName("fondo")
    val fondo: String = "",
    @SerializedName("reparto")
    val reparto: String = "",
    @SerializedName("director")
    val director: String = "",
    @SerializedName("genero")
    val genero: String = "",
    @SerializedName("temporadas")
    val temporadas: Int = 0,
    @SerializedName("episodios_totales")
    val episodiosTotales: Int = 0
)
