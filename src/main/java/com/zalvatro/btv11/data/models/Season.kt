/*
 * Groups the episodes of one season under its number.
 */
package com.zalvatro.btv11.data.models

data class Season(
    val numero: Int,
    val episodios: List<Episode>
)
