/*
 * Wraps a single nullable message, which defaults to null.
 */
package com.belsavio.app.data.model

data class Dashboard(
	val message: String? = null
)
