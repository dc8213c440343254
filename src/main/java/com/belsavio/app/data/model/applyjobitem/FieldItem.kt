/*
 * Holds nullable name, id and status strings and an alias typed Any; all default to null.
 */
package com.belsavio.app.data.model.applyjobitem

data class FieldItem(
	val name: String? = null,
	val alias: Any? = null,
	val id: String? = null,
	val status: String? = null
)
