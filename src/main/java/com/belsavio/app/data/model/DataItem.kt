/*
 * Pairs a nullable category name with a nullable Int image, both defaulting to null.
 */
package com.belsavio.app.data.model

data class DataItem(
	val category_name: String? = null,
	val image: Int? = null
)
