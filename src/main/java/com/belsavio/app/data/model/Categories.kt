/*
 * Holds a nullable list of DataItem entries, a success flag and a message; every field defaults to
 * null.
 */
package com.belsavio.app.data.model

data class Categories(
	val data: List<DataItem>? = null,
	val success: Boolean? = null,
	val message: String? = null
)
