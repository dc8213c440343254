/*
 * Bundles a nullable Detail with a message and an optional error.
 */
package com.belsavio.app.data.data

import com.belsavio.app.data.model.detail.Detail

data class DetailData(
        val detail: Detail?,
        val message: String,
        val error: Throwable? = null
)
