/*
 * Holds one meta entry as a key and value with related names and ids, all nullable strings
 * defaulting to null.
 */
package com.belsavio.app.data.model.detail

data class MetaItem(

    val value_name: String? = null,

    val post_id: String? = null,

    val table_name: String? = null,

    val value: String? = null,

    val key: String? = null
)
