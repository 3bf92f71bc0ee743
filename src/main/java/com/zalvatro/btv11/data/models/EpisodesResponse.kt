/*
 * Gson reads the Episode list from the "data" key, alongside the Int status and count fields.
 */
package com.zalvatro.btv11.data.models

import com.google.gson.annotations.SerializedName

data class EpisodesResponse(
    @SerializedName("status") val status: Int,
    @SerializedName("count") val count: Int,
    @SerializedName("data") val data: List<Episode>
)
