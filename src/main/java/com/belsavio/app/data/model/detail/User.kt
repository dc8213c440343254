/*
 * Holds a user's profile fields as nullable strings, each defaulting to null when not supplied.
 */
package com.belsavio.app.data.model.detail

data class User(

	val user_email: String? = null,

	val user_type: String? = null,

	val gender: String? = null,

	val profile_photo: String? = null,

	val last_name: String? = null,

	val id: String? = null,

	val first_name: String? = null,

	val status: String? = null
)
