/*
 * Search reply mapped from JSON, made of a status code and text, the query, a count and a
 * SearchResult list.
 */
package com.zalvatro.btv11.data.models

import com.google.gson.annotations.SerializedName

/**
 * No property has a default.
 */
data class SearchResponse(
    @SerializedName("status") val status: Int,
    @SerializedName("status_description") val statusDescription: String,
    @SerializedName("query") val query: String,
    @SerializedName("count") val count: Int,
    @SerializedName("results") val results: List<SearchResult>
)
