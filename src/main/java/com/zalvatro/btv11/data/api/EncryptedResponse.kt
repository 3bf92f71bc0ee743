package com.zalvatro.btv11.data.api

import androidx.compose.runtime.internal.StabilityInferred
import com.google.gson.annotations.SerializedName

/**
 * SerializedName keeps the JSON key "payload" bound even if the property is renamed.
 */
@StabilityInferred(parameters = 1)
data class EncryptedResponse(
    @SerializedName("payload") val payload: String
)
