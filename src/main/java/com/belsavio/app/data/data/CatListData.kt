/*
 * Bundles a nullable Category with a message and an optional error.
 */
package com.belsavio.app.data.data

import com.belsavio.app.data.model.cats.Category

data class CatListData(
        val category: Category?,
        val message: String,
        val error: Throwable? = null
)
