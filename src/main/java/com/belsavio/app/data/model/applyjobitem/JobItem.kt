/*
 * Groups a nullable list of FieldItem values under a nullable table_name, both defaulting to null.
 */
package com.belsavio.app.data.model.applyjobitem

data class JobItem(
	val table_name: String? = null,
	val value: List<FieldItem>? = null
)
