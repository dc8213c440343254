/*
 * Describes one recent ad by title, category, location, price, image, status and update time, with
 * every field a nullable string, price included.
 */
package com.belsavio.app.data.model.recentad

data class RecentItem(

	val country: String? = null,

	val last_update_time: String? = null,

	val city: String? = null,

	val price: String? = null,

	val parent_category: String? = null,

	val id: String? = null,

	val state: String? = null,

	val title: String? = null,

	val category: String? = null,

	val featured_img: String? = null,

	val status: String? = null
)
