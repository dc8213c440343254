/*
 * Pairs an optional list of records with an optional message string.
 */
package com.belsavio.app.data.model.placeaditem

data class PlaceAdItem(

	val record: List<RecordItem>? = null,

	val message: String? = null
)
