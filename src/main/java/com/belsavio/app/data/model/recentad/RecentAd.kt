/*
 * Wraps an optional list of recent ad entries, which defaults to null.
 */
package com.belsavio.app.data.model.recentad

data class RecentAd(

	val records: List<RecentItem>? = null
)
