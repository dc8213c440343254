/*
 * Bundles a nullable Login with a message and an optional error.
 */
package com.belsavio.app.data.data

import com.belsavio.app.data.model.login.Login

data class LoginData(
        val login: Login?,
        val message: String,
        val error: Throwable? = null
)
