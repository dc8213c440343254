/*
 * Holds one category record; every field is a nullable string defaulting to null, so absent values
 * stay null.
 */
package com.belsavio.app.data.model.cats

data class RecordsItem(

    val parent: String? = null,

    val create_time: String? = null,

    val alias: String? = null,

    val id: String? = null,

    val title: String? = null,

    val status_of: String? = null
)
