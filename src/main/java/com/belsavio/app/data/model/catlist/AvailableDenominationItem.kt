/*
 * Nullable record of one denomination, where every field defaults to null when absent.
 */
package com.belsavio.app.data.model.catlist

data class AvailableDenominationItem(

	val products_product_id: String? = null,

	val updated_at: String? = null,

	val created_at: String? = null,

	val id: Int? = null,

	val type: String? = null
)
