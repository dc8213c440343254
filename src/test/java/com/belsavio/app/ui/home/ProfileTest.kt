/*
 * Tests the profile page inside the home activity: its logged-out and logged-in states, logging
 * out, the state spinner that reloads the home feed, and a login that still completes after the
 * home activity is destroyed. The home activity and the profile view are lazy, so a test can
 * change things first, such as replacing a view model's repository, before anything is built.
 * Login state lives in the view model returned by App.injectLoginViewModel(), which the page
 * follows, so changing that view model updates the page in place. Clicks go through tap(), which
 * idles the main looper before the page is checked.
 */
package com.belsavio.app.ui.home

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belsavio.app.AppTest
import com.belsavio.app.R
import com.belsavio.app.app.App
import com.belsavio.app.data.model.login.User
import com.belsavio.app.ui.home.home.HomeFragment
import com.belsavio.app.ui.home.profile.ProfileFragment
import com.belsavio.app.ui.login.LoginActivity
import com.belsavio.app.ui.myads.MyAdActivity
import com.jaredrummler.materialspinner.MaterialSpinner
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ProfileTest : AppTest() {

    /**
     * JUnit creates a new test instance for each test, so each test gets its own lazily built
     * activity.
     */
    private val home by lazy { Robolectric.buildActivity(HomeActivity::class.java).setup().get() }
    /**
     * single() requires exactly one ProfileFragment among the activity's fragments.
     */
    private val page by lazy { home.supportFragmentManager.fragments.filterIsInstance<ProfileFragment>().single().requireView() }

    private fun tap(id: Int) {
        page.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both count as hidden.
     */
    private fun shown(id: Int) = page.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Takes the next started intent's target class; if no activity was started, the !! throws.
     */
    private fun started() = shadowOf(home).nextStartedActivity.component!!.className

    /**
     * The feed is looked up again on each call, so a wait sees the adapter as it is after a
     * reload.
     */
    private fun feed() = home.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
        .requireView().findViewById<RecyclerView>(R.id.recycler_recentad)

    @Test
    fun loggedOutShowsTheLogInRowAndAsksToLogIn() {
        assertTrue(shown(R.id.login_signup_layout))
        assertFalse(shown(R.id.log_out))
        for (row in listOf(R.id.my_ads, R.id.favourites)) {
            // Clearing the toasts first means the second row is checked by its own toast, not by
            // one left over from the first row.
            ShadowToast.reset()
            tap(row)
            assertEquals("Please Log In to Continue", ShadowToast.getTextOfLatestToast())
        }
        tap(R.id.login_signup_layout)
        assertEquals(LoginActivity::class.java.name, started())
    }

    @Test
    fun loggedInShowsTheUserOpensMyAdsAndLogsOut() {
        // user_name joins the email and the phone with "_".
        App.injectLoginViewModel().setUserData(User(id = "1", first_name = "Demo", last_name = "User",
            user_email = "demo@example.com", user_name = "demo@example.com_0501234567"))
        App.injectLoginViewModel().setLoggedIn(true)
        // The page reacts to setLoggedIn without being rebuilt: the log-in row hides and the
        // user's name and email fill in.
        assertFalse(shown(R.id.login_signup_layout))
        assertEquals("Demo User", page.findViewById<TextView>(R.id.name).text.toString())
        assertEquals("demo@example.com", page.findViewById<TextView>(R.id.email).text.toString())
        tap(R.id.my_ads)
        assertEquals(MyAdActivity::class.java.name, started())

        tap(R.id.log_out)
        val found = ArrayList<View>()
        // Log out asks for confirmation; the YES Button is found by its text in the latest
        // dialog's window and must be the only Button that matches.
        ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(found, "YES", View.FIND_VIEWS_WITH_TEXT)
        found.single { it is Button }.performClick()
        assertTrue(shown(R.id.login_signup_layout))
        assertFalse(shown(R.id.log_out))
        assertFalse(App.injectLoginViewModel().isLoggedIn())
        assertEquals("", App.injectLoginViewModel().getUserId())
    }

    @Test
    fun choosingAStateReloadsTheHomeFeedWithThatStatesAds() {
        val states = page.findViewById<MaterialSpinner>(R.id.state_spinner)
        // Both loads must finish before a state is chosen: five states in the spinner and fifteen
        // ads in the default feed.
        waitUntil { states.getItems<String>()?.size == 5 && feed().adapter?.itemCount == 15 }
        assertEquals("Sharjah", states.getItems<String>()[2])
        states.expand()
        // The dropdown leaves out the item on show, so row 1 is items[2], Sharjah, and the view
        // model then holds state id 3.
        states.listView.performItemClick(null, 1, 0) // the list leaves out the shown item (index 0)
        assertEquals(3, App.injectHomeViewModel().getStateId())
        // The test waits for both the adapter count and the laid-out children, so that
        // getChildAt(0) and getChildAt(1) exist.
        waitUntil { feed().adapter?.itemCount == 2 && feed().childCount == 2 }
        assertEquals(listOf("Sharjah > Al Nahda", "Sharjah > Al Majaz"),
            (0..1).map { feed().getChildAt(it).findViewById<TextView>(R.id.recent_ad_location).text.toString() })
    }

    @Test
    fun aNamelessStateShiftsNoStateId() {
        // The home view model's repository is replaced before the lazy page is built, so the state
        // request gets this answer, in which the first location has no name.
        App.injectHomeViewModel().belsavioRepository = answering("getstates.php",
            """{"locations":[{"id":"9"},{"id":"2","name":"Dubai"},{"id":"3","name":"Sharjah"}]}""")
        val states = page.findViewById<MaterialSpinner>(R.id.state_spinner)
        waitUntil { states.getItems<String>() != null }
        // The nameless location is dropped, and the ids must stay matched to the names that
        // remain: choosing Sharjah gives id 3, not the id one place further along.
        assertEquals(listOf("Dubai", "Sharjah"), states.getItems<String>())
        states.expand()
        // Dubai is shown at index 0 and left out of the list, so row 0 is Sharjah.
        states.listView.performItemClick(null, 0, 0) // Sharjah: the list leaves out the shown item
        assertEquals(3, App.injectHomeViewModel().getStateId())
    }

    @Test
    fun logInAfterTheHomeScreenIsGoneStillCloses() {
        // The home activity is built and destroyed before the login runs, and the login must still
        // succeed and close its screen.
        Robolectric.buildActivity(HomeActivity::class.java).setup().destroy()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.login_username).setText("demo@example.com")
        login.findViewById<EditText>(R.id.login_password).setText("secret12")
        login.findViewById<View>(R.id.login_button).performClick()
        waitUntil { login.isFinishing }
        assertTrue(App.injectLoginViewModel().isLoggedIn())
    }
}
