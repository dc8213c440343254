/*
 * Bundles a nullable PlaceAdItem with a message and an optional error.
 */
package com.belsavio.app.data.data

import com.belsavio.app.data.model.placeaditem.PlaceAdItem

data class CatAdItemData(
        val placeAdItem: PlaceAdItem?,
        val message: String,
        val error: Throwable? = null
)
