/*
 * Names one record and its table, and carries its optional list of values.
 */
package com.belsavio.app.data.model.placeaditem

data class RecordItem(

	var name: String? = null,

	var alias: String? = null,

	var table_name: String? = null,

	var value: List<ValueItem>? = null
)
