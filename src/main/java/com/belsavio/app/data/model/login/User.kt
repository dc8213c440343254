/*
 * Carries one user's account record as nullable fields, each defaulting to null when not supplied.
 */
package com.belsavio.app.data.model.login

/**
 * Every field is a String, including flags and dates such as confirmed, banned and banned_till, so
 * callers must parse or compare the text themselves.
 */
data class User(
    val mobile_status : String? = null,
    val user_email  : String? = null,
    val banned_till: String? = null,
    val banned_date: String? = null,
    val gender: String? = null,
    val profile_photo: String? = null,
    val confirmation_key: String? = null,
    val user_name: String? = null,
    val last_name: String? = null,
    val confirmed_date: String? = null,
    val confirmed: String? = null,
    val remember_me_key: String? = null,
    val password: String? = null,
    val recovery_key: String? = null,
    val user_type: String? = null,
    val mobile_otp: String? = null,
    val id: String? = null,
    val banned: String? = null,
    val first_name: String? = null,
    val status: String? = null
)
