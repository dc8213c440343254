/*
 * Wraps a nullable list of category records whose entries may themselves be null.
 */
package com.belsavio.app.data.model.cats

data class Category(

    val records: List<RecordsItem?>? = null
)
