/*
 * Robolectric tests of registration, reached through the login screen's sign-up link. openSignUp
 * opens the SignUpFragment inside the lazily built LoginActivity and waits for its nationality
 * list. fillAndCreate then types fields, picks spinner entries and taps create, idling the main
 * looper so toasts can be read at once. One test signs up and then logs in with the new account,
 * checking the stored name, phone, gender and user type. The others check the refusal toasts, feed
 * the form a location that has no name through a replaced repository, and call the view model's
 * register call directly.
 */
package com.belsavio.app.ui.signup

import android.os.Looper
import android.view.View
import android.widget.EditText
import com.belsavio.app.AppTest
import com.belsavio.app.R
import com.belsavio.app.app.App
import com.belsavio.app.data.pref.GlobalPreferManager
import com.belsavio.app.data.remote.Parse
import com.belsavio.app.ui.login.LoginActivity
import com.jaredrummler.materialspinner.MaterialSpinner
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SignUpTest : AppTest() {

    /**
     * Built on first use, so a test can swap the view model's repository before the activity
     * exists; JUnit makes a new instance of the class for each test, so each test gets its own
     * activity.
     */
    private val login by lazy { Robolectric.buildActivity(LoginActivity::class.java).setup().get() }

    private fun openSignUp(): View {
        login.findViewById<View>(R.id.login_signup).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // single throws unless exactly one SignUpFragment is attached, and requireView throws if
        // that fragment has no view yet, which is why the looper is idled first.
        val form = login.supportFragmentManager.fragments.filterIsInstance<SignUpFragment>().single().requireView()
        waitUntil { form.findViewById<MaterialSpinner>(R.id.nationality_spinner).getItems<String>() != null }
        return form
    }

    /** Types the texts, then taps an item of each spinner's list (which leaves out the shown item). */
    private fun fillAndCreate(form: View, vararg texts: Pair<Int, String>, choices: Map<Int, Int> = mapOf()) {
        // Only the listed fields are set and the rest keep their earlier text, which lets the
        // refusal test correct one field at a time.
        for ((id, text) in texts) form.findViewById<EditText>(id).setText(text)
        for ((id, index) in choices) form.findViewById<MaterialSpinner>(id).run {
            expand()
            // Worked example: with index 0 shown, asking for index 1 clicks list position 0; when
            // the index asked for is below the shown one, the position is the index itself.
            listView.performItemClick(null, if (index > selectedIndex) index - 1 else index, 0)
        }
        form.findViewById<View>(R.id.btn_create_user).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun signUpReturnsToLogInAndTheNewUserCanLogIn() {
        val form = openSignUp()
        assertEquals(listOf("United Arab Emirates", "Oman"), form.findViewById<MaterialSpinner>(R.id.nationality_spinner).getItems<String>())
        // Nationality 1 is Oman, user type 0 and gender 1; below, the gender comes back as female
        // and the type as 2.
        fillAndCreate(form, R.id.first_name to "Lina", R.id.last_name to "Nasser", R.id.user_email to "lina.nasser@example.com",
            R.id.user_phone to "0561112222", R.id.password_one to "lina2024", R.id.password_two to "lina2024",
            choices = mapOf(R.id.nationality_spinner to 1, R.id.user_type_spinner to 0, R.id.gender_spinner to 1))
        waitUntil { ShadowToast.getTextOfLatestToast() == "Sign Up Success. Login to continue." }
        // On success the sign-up fragment must also be removed, which leaves the login form ready
        // to use.
        assertTrue(login.supportFragmentManager.fragments.none { it is SignUpFragment })

        login.findViewById<EditText>(R.id.login_username).setText("lina.nasser@example.com")
        login.findViewById<EditText>(R.id.login_password).setText("lina2024")
        login.findViewById<View>(R.id.login_button).performClick()
        // A successful login finishes the LoginActivity; this polls for that.
        waitUntil { login.isFinishing }
        assertEquals("Lina Nasser", App.injectLoginViewModel().getUserName())
        assertEquals(listOf("0561112222", "female"), listOf("USER_PHONE", "USER_GENDER").map { GlobalPreferManager.getString(it, null) })
        // Logging in again through the repository returns the user as stored, which shows the user
        // type the form sent.
        val stored = App.belsavioRepository.callLoginApi(Parse().getLoginPrams("lina.nasser@example.com", "lina2024"))
        assertEquals("2", stored.blockingFirst().body()!!.user!!.user_type) // Business (index 0) is sent as 2
    }

    @Test
    fun emptyFieldMismatchedPasswordsAndTakenEmailAreRefused() {
        val form = openSignUp()
        // No phone is given, so this first attempt must be refused as incomplete.
        fillAndCreate(form, R.id.first_name to "Demo", R.id.last_name to "Again", R.id.user_email to "demo@example.com",
            R.id.password_one to "secret12", R.id.password_two to "secret12")
        assertEquals("Field Required", ShadowToast.getTextOfLatestToast())
        // The phone is now set but the second password differs; the other fields keep the text
        // from the first call.
        fillAndCreate(form, R.id.user_phone to "0500000000", R.id.password_two to "secret13")
        assertEquals("Passwords Mismatch", ShadowToast.getTextOfLatestToast())
        // With matching passwords the form is complete, so the refusal must come from the email
        // already being taken, and the form stays open.
        fillAndCreate(form, R.id.password_two to "secret12")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Email already registered" }
        assertTrue(login.supportFragmentManager.fragments.any { it is SignUpFragment })
    }

    @Test
    fun aNamelessLocationShiftsNoNationality() {
        // Must run before openSignUp touches the lazy login, so that the new activity reads its
        // locations from this repository, whose first location has no name.
        App.injectLoginViewModel().belsavioRepository = answering("getlocation.php",
            """{"locations":[{"id":"7"},{"id":"1","name":"United Arab Emirates"},{"id":"2","name":"Oman"}]}""")
        val form = openSignUp()
        assertEquals(listOf("United Arab Emirates", "Oman"), form.findViewById<MaterialSpinner>(R.id.nationality_spinner).getItems<String>())
        // With the first name shown, list position 0 is Oman; its id 2 must be chosen, where
        // indexing the raw list, nameless entry included, would have given 1.
        form.findViewById<MaterialSpinner>(R.id.nationality_spinner).run { expand(); listView.performItemClick(null, 0, 0) }
        assertEquals(2, login.supportFragmentManager.fragments.filterIsInstance<SignUpFragment>().single().selectedNationalityID)
    }

    @Test
    fun registrationCarriesTheServersMessage() {
        // Calls the view model without going through the form and blocks for the first result it
        // emits.
        val result = App.injectLoginViewModel().callRegisterApi(3, "Rami", "Aziz", "male", "", "rami@example.com_0509998888",
            "rami@example.com", "0509998888", "rami2024", "", "", "", 1).blockingFirst()
        assertEquals(null, result.error)
        assertEquals("User created", result.message)
    }
}
