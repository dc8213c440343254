/*
 * Bundles a nullable CatMeta with a message and an optional error.
 */
package com.belsavio.app.data.data

import com.belsavio.app.data.model.catmeta.CatMeta

data class CatMetaData(
        val catMeta: CatMeta?,
        val message: String,
        val error: Throwable? = null
)
