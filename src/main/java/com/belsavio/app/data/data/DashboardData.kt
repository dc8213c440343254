/*
 * Bundles nullable Categories with a message and an optional error.
 */
package com.belsavio.app.data.data

import com.belsavio.app.data.model.Categories

data class DashboardData(
        val categories: Categories?,
        val message: String,
        val error: Throwable? = null
)
