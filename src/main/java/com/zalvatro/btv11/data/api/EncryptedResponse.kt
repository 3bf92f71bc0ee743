/*
 * Holds the one "payload" string from the episodes POST reply.
 */
package com.zalvatro.btv11.data.api

import com.google.gson.annotations.SerializedName

data class EncryptedResponse(
    @SerializedName("payload") val payload: String
)
