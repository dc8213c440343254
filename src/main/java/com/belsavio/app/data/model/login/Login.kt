/*
 * Pairs an optional message with an optional User; both default to null.
 */
package com.belsavio.app.data.model.login

data class Login(
    val message: String? = null,
    val user: User? = null
)
