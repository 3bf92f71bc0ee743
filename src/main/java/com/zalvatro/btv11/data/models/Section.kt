/*
 * Describes one section by logo, type, pin and api, with subsections left null when absent.
 */
package com.zalvatro.btv11.data.models

import com.google.gson.annotations.SerializedName

data class Section(
    val cve: String,
    val name: String,
    @SerializedName("logo_url") val logoUrl: String,
    val type: String,
    val pin: String,
    val api: String,
    val subsections: List<SubSection>? = null
)
