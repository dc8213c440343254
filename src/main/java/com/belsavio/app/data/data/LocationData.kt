/*
 * Bundles a nullable Location with a message and an optional error.
 */
package com.belsavio.app.data.data

import com.belsavio.app.data.model.location.Location

data class LocationData(
        val location: Location?,
        val message: String,
        val error: Throwable? = null
)
