/*
 * Pairs a nullable RecentAd with a required message; error defaults to null.
 */
package com.belsavio.app.data.data

import com.belsavio.app.data.model.recentad.RecentAd

data class RecentData(
    val recentAd:RecentAd?,
    val message: String,
    val error: Throwable? = null
)
