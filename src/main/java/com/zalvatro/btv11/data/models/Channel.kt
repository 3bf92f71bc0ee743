/*
 * Gson fills one channel entry from JSON, mapping snake_case keys such as "url_video" and
 * "epg_ahora" onto camelCase string properties.
 */
package com.zalvatro.btv11.data.models

import com.google.gson.annotations.SerializedName

data class Channel(
    @SerializedName("nombre") val nombre: String,
    @SerializedName("poster") val poster: String,
    @SerializedName("url_video") val urlVideo: String,
    @SerializedName("epg_ahora") val epgAhora: String,
    @SerializedName("epg_despues") val epgDespues: String
)
