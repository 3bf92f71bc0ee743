/*
 * Describes a sub-section with a logo, type, order and api value.
 */
package com.zalvatro.btv11.data.models

import com.google.gson.annotations.SerializedName

/**
 * Only logoUrl is renamed; the other properties read JSON keys of the same name.
 */
data class SubSection(
    val cve: String,
    val name: String,
    @SerializedName("logo_url") val logoUrl: String,
    val type: String,
    val order: Int,
    val api: String
)
