/*
 * Tests the login screen: a successful login that stores the user, updates a profile page already
 * open in the home activity and closes the screen; refusals for an empty field or a wrong
 * password; and the forgot-password flow through a confirmation dialog. typeAndTap fills both
 * fields, clicks the given button and idles the main looper. Checks done on the screen itself can
 * therefore be asserted at once, while answers from the server are awaited with waitUntil.
 */
package com.belsavio.app.ui.login

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.belsavio.app.AppTest
import com.belsavio.app.R
import com.belsavio.app.app.App
import com.belsavio.app.data.pref.GlobalPreferManager
import com.belsavio.app.ui.home.HomeActivity
import com.belsavio.app.ui.home.profile.ProfileFragment
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class LoginTest : AppTest() {

    /**
     * Being lazy, the login activity in the first test is built after the home activity, so the
     * profile page already exists when the login succeeds.
     */
    private val login by lazy { Robolectric.buildActivity(LoginActivity::class.java).setup().get() }

    private fun typeAndTap(email: String, password: String, button: Int) {
        login.findViewById<EditText>(R.id.login_username).setText(email)
        login.findViewById<EditText>(R.id.login_password).setText(password)
        login.findViewById<View>(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * ShadowToast returns the latest toast's text, or null if no toast has been shown.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun logInStoresTheUserUpdatesTheProfilePageAndCloses() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val profile = home.supportFragmentManager.fragments.filterIsInstance<ProfileFragment>().single().requireView()
        typeAndTap("demo@example.com", "secret12", R.id.login_button)
        // Finishing the screen is the sign that the login request has been answered and handled.
        waitUntil { login.isFinishing }
        assertEquals("Login Successful", toast())
        assertEquals(View.GONE, profile.findViewById<View>(R.id.login_signup_layout).visibility)
        assertEquals("Demo User", profile.findViewById<TextView>(R.id.name).text.toString())
        assertEquals("demo@example.com", profile.findViewById<TextView>(R.id.email).text.toString())
        val user = App.injectLoginViewModel()
        assertTrue(user.isLoggedIn())
        // The stored user name joins the first and last names with a space.
        assertEquals(listOf("1", "Demo User", "demo@example.com"), listOf(user.getUserId(), user.getUserName(), user.getUserEmail()))
        // user_name is "demo@example.com_0501234567": the phone is the part after "_".
        assertEquals("0501234567", GlobalPreferManager.getString("USER_PHONE", null))
    }

    @Test
    fun emptyFieldOrWrongPasswordKeepsTheScreenOpen() {
        // The empty password is refused right after the idle, with no wait, so the check happens
        // before any request is sent.
        typeAndTap("demo@example.com", "", R.id.login_button)
        assertEquals("Fields Required.", toast())
        typeAndTap("demo@example.com", "wrong-password", R.id.login_button)
        // A wrong password does reach the server, so its toast is awaited; the screen stays open
        // and the login view model stays logged out.
        waitUntil { toast() == "Invalid email or password" }
        assertFalse(login.isFinishing)
        assertFalse(App.injectLoginViewModel().isLoggedIn())
    }

    @Test
    fun forgotPasswordAsksThenSendsTheResetLink() {
        // An empty email is refused with a toast before any confirmation dialog opens.
        typeAndTap("", "", R.id.login_forgotPassword)
        assertEquals("Please enter your Email Id", toast())
        // Each email is confirmed with YES, and the server's answer becomes the toast: one message
        // for a known account and another for an unknown one.
        for ((email, answer) in listOf("demo@example.com" to "A reset link has been sent to demo@example.com",
                "nobody@example.com" to "No account found with that email")) {
            typeAndTap(email, "", R.id.login_forgotPassword)
            val found = ArrayList<View>()
            ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(found, "YES", View.FIND_VIEWS_WITH_TEXT)
            found.single { it is Button }.performClick()
            waitUntil { toast() == answer }
        }
    }
}
