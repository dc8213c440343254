/*
 * Same wrapper shape as CartList, but its list holds DataItemCart entries.
 */
package com.belsavio.app.data.model.catlist

data class CatList(

	val data: List<DataItemCart?>? = null,

	val success: Boolean? = null,

	val message: String? = null
)
