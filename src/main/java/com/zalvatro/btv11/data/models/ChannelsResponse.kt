/*
 * Top of the channel JSON, where categorias holds ChannelCategory objects that in turn hold
 * Channel lists.
 */
package com.zalvatro.btv11.data.models

import com.google.gson.annotations.SerializedName

data class ChannelsResponse(
    @SerializedName("tipo") val tipo: Int,
    @SerializedName("timestamp") val timestamp: String,
    @SerializedName("categorias") val categorias: List<ChannelCategory>
)
