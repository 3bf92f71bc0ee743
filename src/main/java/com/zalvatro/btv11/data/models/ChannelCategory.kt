/*
 * Gson builds contenido from a nested JSON array, one Channel per element, beside the cve and
 * nombre strings.
 */
package com.zalvatro.btv11.data.models

import com.google.gson.annotations.SerializedName

data class ChannelCategory(
    @SerializedName("cve") val cve: String,
    @SerializedName("nombre") val nombre: String,
    @SerializedName("contenido") val contenido: List<Channel>
)
