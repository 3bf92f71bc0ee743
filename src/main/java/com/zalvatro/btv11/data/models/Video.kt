/*
 * Pairs a video format string with its URL; both default to empty.
 */
package com.zalvatro.btv11.data.models

import com.google.gson.annotations.SerializedName

data class Video(
    @SerializedName("formato")
    val formato: String = "",
    @SerializedName("url")
    val url: String = ""
)
