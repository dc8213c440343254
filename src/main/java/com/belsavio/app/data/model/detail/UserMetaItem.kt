/*
 * Holds one key-value entry with user and sender ids, all nullable strings.
 */
package com.belsavio.app.data.model.detail

data class UserMetaItem(

	val user_id: String? = null,

	val id: String? = null,

	val value: String? = null,

	val sender_id: String? = null,

	val key: String? = null,

	val status: String? = null
)
