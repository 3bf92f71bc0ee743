package com.zalvatro.btv11.data.repository

import com.google.gson.annotations.SerializedName

/**
 * The server's answer on a device: status is "active", "inactive", "suspended" or "expired".
 * Every field has a default, so Gson builds it through the no-arg constructor.
 */
data class ActivationStatus(
    @SerializedName("status") val status: String = "inactive",
    @SerializedName("usuario") val usuario: String? = null,
    @SerializedName("mensaje") val mensaje: String? = null,
    @SerializedName("fecha_vencimiento") val fechaVencimiento: String? = null,
    @SerializedName("error") val error: String? = null,
    @SerializedName("pin") val pin: String? = null
)
