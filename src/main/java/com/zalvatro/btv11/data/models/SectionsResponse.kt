/*
 * Wraps the list of sections delivered in one response.
 */
package com.zalvatro.btv11.data.models

data class SectionsResponse(
    val sections: List<Section>
)
