/*
 * Robolectric tests drive the home activity: the forced-update dialog, the bottom bar that
 * switches the view pager's four pages, the bar hiding while the recent-ads feed scrolls, the
 * centre button that needs a login, and the home page's shortcuts into category tabs and search.
 * Each test builds a fresh activity with home() and clicks through tap(). tap() drains the main
 * looper so that fragment commits, dialogs and started intents have settled before the assertions
 * run. Pages are looked up by the tag FragmentPagerAdapter gives them, and bar items are the bar's
 * direct children that are not the centre Button.
 */
package com.belsavio.app.ui.home

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.belsavio.app.AppTest
import com.belsavio.app.R
import com.belsavio.app.app.App
import com.belsavio.app.libs.spacenavigation.SpaceNavigationView
import com.belsavio.app.ui.home.chat.ChatFragment
import com.belsavio.app.ui.home.dialog.AppUpdateDialog
import com.belsavio.app.ui.home.home.HomeFragment
import com.belsavio.app.ui.home.notification.NotificationFragment
import com.belsavio.app.ui.home.profile.ProfileFragment
import com.belsavio.app.ui.placead.PlaceAdActivity
import com.belsavio.app.ui.search.SearchActivity
import com.belsavio.app.ui.subcats.SubCatsActivity
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class HomeTest : AppTest() {

    /**
     * setup() takes the activity through create, start, resume and visible, so the pager's first
     * page and any dialog added during startup already exist when get() returns.
     */
    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    /**
     * Idling the main looper runs the work a click posts, such as fragment transactions and dialog
     * dismissals; without it, an assertion right after a click would still see the old state.
     */
    private fun tap(view: View) {
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Flattens a view tree depth-first with each parent before its children, starting with the
     * root; a view that is not a ViewGroup yields a list holding only itself.
     */
    private fun views(group: View): List<View> =
        listOf(group) + if (group is ViewGroup) (0 until group.childCount).flatMap { views(group.getChildAt(it)) } else emptyList()

    /** The pager's page at [position] (FragmentPagerAdapter's tag). */
    private fun page(home: HomeActivity, position: Int): Fragment? =
        home.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewPager}:$position")

    /**
     * Keeping only the bar's own children leaves out nested icon and label views; dropping the one
     * Button removes the centre action, leaving the four page items that barSwitchesThePages
     * counts.
     */
    private fun barItems(bar: SpaceNavigationView) = views(bar).filter { it.parent == bar && it !is Button }

    @Test
    fun updateDialogOnlyForNewerVersion() {
        // With the default remote config, no update dialog fragment is added, so the lookup by tag
        // is null.
        assertNull(home().supportFragmentManager.findFragmentByTag("AppUpdateDialog"))

        // The defaults are set before the second activity is built, so its startup check reads
        // "2.0" for this key, and the test expects that version to raise the dialog.
        FirebaseRemoteConfig.getInstance().setDefaults(mapOf("force_update_current_version" to "2.0"))
        val home = home()
        val dialog = home.supportFragmentManager.findFragmentByTag("AppUpdateDialog") as AppUpdateDialog
        assertTrue(dialog.dialog!!.isShowing)
        // A dialog that cannot be cancelled ignores back and outside touches, so only its two
        // buttons close it.
        assertFalse(dialog.isCancelable)
        tap(dialog.requireView().findViewById(R.id.btYes))
        // nextStartedActivity removes the intent it returns, so the store intent must be read
        // before the next tap.
        val store = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.belsavio.app", store.dataString)
        tap(dialog.requireView().findViewById(R.id.btNo))
        // Tapping No removes the dialog fragment, so the same tag lookup now yields null.
        assertNull(home.supportFragmentManager.findFragmentByTag("AppUpdateDialog"))
    }

    @Test
    fun barSwitchesThePages() {
        val home = home()
        val pager = home.findViewById<ViewPager>(R.id.viewPager)
        val items = barItems(home.findViewById(R.id.space))
        assertEquals(4, items.size)
        assertTrue(page(home, 0) is HomeFragment)

        // Bar item index n selects pager page n: item 1 leads to page 1, and so on up to 3.
        tap(items[1])
        assertEquals(1, pager.currentItem)
        val notifications = page(home, 1) as NotificationFragment
        // A fresh user has no notifications, so the page shows its empty-state text.
        assertEquals("No notifications yet", notifications.requireView().findViewById<TextView>(R.id.notification_empty).text)
        tap(items[2])
        assertEquals(2, pager.currentItem)
        val chat = page(home, 2) as ChatFragment
        assertEquals("No chats yet", chat.requireView().findViewById<TextView>(R.id.chat_empty).text)
        tap(items[3])
        assertEquals(3, pager.currentItem)
        assertTrue(page(home, 3) is ProfileFragment)
    }

    @Test
    fun swipingAndFeedScrollingMoveTheBar() {
        val home = home()
        val pager = home.findViewById<ViewPager>(R.id.viewPager)
        val bar = home.findViewById<SpaceNavigationView>(R.id.space)
        val items = barItems(bar)
        val feed = home.findViewById<RecyclerView>(R.id.recycler_recentad)
        // The feed must have laid out rows first; a RecyclerView with no children has nothing to
        // scroll, and scrollBy would not reach the scroll listener.
        waitUntil { feed.childCount > 0 }

        // The bar follows the direction of each scroll, not the total offset: the offset goes 300,
        // then 200, then 300, all above zero, yet the bar hides, shows and hides again.
        feed.scrollBy(0, 300)
        assertEquals(View.GONE, bar.visibility)
        feed.scrollBy(0, -100)
        assertEquals(View.VISIBLE, bar.visibility)
        feed.scrollBy(0, 100)
        assertEquals(View.GONE, bar.visibility)

        // A swipe to another page brings the bar back with that page's item current.
        pager.currentItem = 2
        // currentItem is changed without touching the bar, and idling lets the pager's page-change
        // handling run; the bar must then come back with item 2 alone selected.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(listOf(false, false, true, false), items.map { it.isSelected })
    }

    @Test
    fun centreButtonNeedsLogIn() {
        val home = home()
        // single() also checks that the bar holds exactly one Button.
        val post = views(home.findViewById(R.id.space)).filterIsInstance<Button>().single()
        tap(post)
        assertEquals("Please Log In to Continue", ShadowToast.getTextOfLatestToast())
        // When logged out, the tap only toasts, so no intent is queued and nextStartedActivity is
        // null.
        assertNull(shadowOf(home).nextStartedActivity)

        // Only the login view model changes; the same activity and button now start the place-ad
        // screen without being rebuilt.
        App.injectLoginViewModel().setLoggedIn(true)
        tap(post)
        assertEquals(PlaceAdActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun shortcutsOpenCategoryTabsAndSearch() {
        val home = home()
        // Page 0 is the home fragment, and its view holds the category shortcuts and the search
        // row.
        val view = page(home, 0)!!.requireView()
        // Takes the next started intent and checks its target class, plus each extra that is
        // passed; a missing extra reads as -1, so it fails any check that is asked for.
        fun opens(screen: Class<*>, pos: Int? = null, tabpos: Int? = null) {
            val intent = shadowOf(home).nextStartedActivity
            assertEquals(screen.name, intent.component!!.className)
            if (pos != null) assertEquals(pos, intent.getIntExtra("pos", -1))
            if (tabpos != null) assertEquals(tabpos, intent.getIntExtra("tabpos", -1))
        }
        // Taps a shortcut, takes the latest dialog as its choice sheet, taps the single Button
        // whose text equals the action, and checks that the sheet has closed.
        fun choose(shortcut: Int, action: String) {
            tap(view.findViewById(shortcut))
            val sheet = ShadowDialog.getLatestDialog()
            tap(views(sheet.window!!.decorView).filterIsInstance<Button>().single { it.text == action })
            assertFalse(sheet.isShowing)
        }

        // Property and Jobs open a sheet offering two choices, and each choice sends its own pair
        // of extras; for example, "Property for Rent" gives pos 0 and tabpos 3.
        choose(R.id.property_layout, "Property for Sale")
        opens(SubCatsActivity::class.java, 0, 2)
        choose(R.id.property_layout, "Property for Rent")
        opens(SubCatsActivity::class.java, 0, 3)
        choose(R.id.jobs_layout, "Jobs")
        opens(SubCatsActivity::class.java, 1, 4)
        choose(R.id.jobs_layout, "Jobs Wanted")
        opens(SubCatsActivity::class.java, 1, 6)
        // Motors, Classifieds and Community start the category screen directly, with no sheet in
        // between.
        tap(view.findViewById(R.id.motors_layout))
        opens(SubCatsActivity::class.java, 2, 0)
        tap(view.findViewById(R.id.classifieds_layout))
        opens(SubCatsActivity::class.java, 3, 1)
        tap(view.findViewById(R.id.community_layout))
        opens(SubCatsActivity::class.java, 4, 5)
        // The search row and its text field both start the search screen.
        tap(view.findViewById(R.id.search_layout))
        opens(SearchActivity::class.java)
        tap(view.findViewById(R.id.search_edt))
        opens(SearchActivity::class.java)
    }
}
