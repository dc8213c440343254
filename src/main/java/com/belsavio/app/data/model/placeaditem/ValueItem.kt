/*
 * One value with a name, id and status; alias is typed Any?, so it holds any type.
 */
package com.belsavio.app.data.model.placeaditem

data class ValueItem(

	val name: String? = null,

	val alias: Any? = null,

	val id: String? = null,

	val status: String? = null
)
