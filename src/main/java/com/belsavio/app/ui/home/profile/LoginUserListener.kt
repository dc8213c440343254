/*
 * Callback through which a signed-in user's details reach a listening screen.
 */
package com.belsavio.app.ui.home.profile

import com.belsavio.app.data.model.login.User

interface LoginUserListener {
    fun onLoginSuccess(user: User?)
}
