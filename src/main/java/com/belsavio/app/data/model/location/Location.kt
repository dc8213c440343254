/*
 * Pairs a message with a list of LocationsItem; the list and its entries may be null.
 */
package com.belsavio.app.data.model.location

data class Location(

	val locations: List<LocationsItem?>? = null,

	val message: String? = null
)
