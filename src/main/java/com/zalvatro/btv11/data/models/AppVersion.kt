/*
 * Gson maps the JSON keys "version" and "apk_url" onto these two strings.
 */
package com.zalvatro.btv11.data.models

import com.google.gson.annotations.SerializedName

data class AppVersion(
    @SerializedName("version") val version: String,
    @SerializedName("apk_url") val apkUrl: String
)
