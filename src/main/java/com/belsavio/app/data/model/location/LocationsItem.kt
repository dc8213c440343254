/*
 * Describes one location by name, alias, type, status, parent and parent_country, all nullable
 * strings defaulting to null.
 */
package com.belsavio.app.data.model.location

data class LocationsItem(

	val parent: String? = null,

	val name: String? = null,

	val alias: String? = null,

	val parent_country: String? = null,

	val id: String? = null,

	val type: String? = null,

	val status: String? = null
)
