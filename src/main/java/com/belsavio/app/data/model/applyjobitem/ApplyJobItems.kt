/*
 * Holds nullable JobItem records and a message, both defaulting to null.
 */
package com.belsavio.app.data.model.applyjobitem

data class ApplyJobItems(
	val record: List<JobItem>? = null,
	val message: String? = null
)
