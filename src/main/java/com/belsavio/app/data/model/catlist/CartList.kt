/*
 * Wraps a nullable list of DataItem entries with a success flag and a message.
 */
package com.belsavio.app.data.model.catlist

data class CartList(

	val data: List<DataItem?>? = null,

	val success: Boolean? = null,

	val message: String? = null
)
