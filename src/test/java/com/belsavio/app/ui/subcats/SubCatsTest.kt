/*
 * Robolectric tests of the category browser: a ViewPager of seven category tabs whose first page
 * lists the Motors sub-categories, and a SubItemsFragment that opens when one of them is tapped
 * and shows its ads and a grid of further sub-categories. openMotors follows that path for every
 * test except the last, waiting at each step for the list, the new fragment and the end of
 * loading. texts and tap search the view tree by the text it shows. The tests check tab names and
 * selection, ad rows and the details screen, the expandable grid, paging on scroll, paging inside
 * a tapped grid entry, and that an empty category stops loading.
 */
package com.belsavio.app.ui.subcats

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.belsavio.app.AppTest
import com.belsavio.app.R
import com.belsavio.app.app.App
import com.belsavio.app.ui.details.SubDetailsFragment
import com.belsavio.app.ui.home.home.RecentAdInfinityAdapter
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SubCatsTest : AppTest() {

    /**
     * Depth-first in child order; a Button or EditText counts as a TextView, and any other view
     * with no children adds nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Clicks the first TextView, depth-first, whose text equals text exactly; performClick returns
     * false when the view has no click listener, so the search then moves on to later matches, and
     * false overall means nothing took the tap.
     */
    private fun tap(view: View, text: String): Boolean =
        if (view is TextView && view.text.toString() == text) view.performClick()
        else (0 until ((view as? ViewGroup)?.childCount ?: 0)).any { tap((view as ViewGroup).getChildAt(it), text) }

    /** Opens the browser on tab [tabpos] and taps the Motors sub-category [name]; gives the items screen. */
    private fun openMotors(name: String, tabpos: Int = 0): Pair<SubCatsActivity, View> {
        // tabpos is the extra that sets the starting tab; browseCategory passes 4 and expects tab
        // 4 to be selected.
        val activity = Robolectric.buildActivity(SubCatsActivity::class.java, Intent().putExtra("tabpos", tabpos)).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.viewpager)
        waitUntil { pager.adapter?.count == 7 }
        // The Motors list is read from page 0 of the adapter, whichever tab is selected.
        val motors = (pager.adapter as SubCatsActivity.MyPagerAdapter).getItem(0).requireView()
            .findViewById<RecyclerView>(R.id.recycler_subcat)
        waitUntil { motors.childCount == 4 }
        assertEquals(listOf("Used Cars for Sale", "Motorcycles", "Auto Accessories & Parts", "Boats"), texts(motors))
        tap(motors, name)
        // Idling runs the fragment transaction the tap started, so the SubItemsFragment is
        // attached before single looks for it.
        shadowOf(Looper.getMainLooper()).idle()
        val items = activity.supportFragmentManager.fragments.filterIsInstance<SubItemsFragment>().single().requireView()
        waitUntil { items.findViewById<View>(R.id.loading_view).visibility == View.GONE }
        return activity to items
    }

    @Test
    fun browseCategory() {
        // Starting on tab 4 tests the tabpos extra; the Motors steps still run on page 0.
        val (activity, items) = openMotors("Used Cars for Sale", tabpos = 4)
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("Motors", "Classifieds", "Property for Sale", "Property for Rent", "Jobs", "Community", "Jobs Wanted"),
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(4, tabs.selectedTabPosition)
        assertEquals("Used Cars for Sale", items.findViewById<TextView>(R.id.title_cat).text.toString())
        val ads = items.findViewById<RecyclerView>(R.id.recycler_item)
        waitUntil { ads.childCount == 3 }
        assertEquals("Toyota Land Cruiser GXR 2019, full service history", texts(ads)[0])
        // The first ad, the Land Cruiser, must open SubDetailsFragment with POST_ID 101.
        ads.getChildAt(0).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(SubDetailsFragment::class.java.name, started.component!!.className)
        assertEquals(101, started.getIntExtra("POST_ID", 0))

        val grid = items.findViewById<ViewGroup>(R.id.grid_sub_items)
        // Two grid children hold the four names, so each child shows two of them.
        waitUntil { grid.childCount == 2 }
        assertEquals(listOf("Toyota", "Nissan", "BMW", "Mercedes-Benz"), texts(grid))
        // The grid starts collapsed; isShown is false while the grid or any parent is not visible,
        // and the toggle must make it shown.
        assertFalse(grid.isShown)
        items.findViewById<View>(R.id.exp_toggle_btn).performClick()
        assertTrue(grid.isShown)
        // Tapping an entry that has no ads must rename the screen after it, hide the toggle and
        // show the empty text.
        tap(grid, "Mercedes-Benz")
        waitUntil { items.findViewById<View>(R.id.exp_toggle_btn).visibility == View.GONE } // "No products found."
        assertEquals("Mercedes-Benz", items.findViewById<TextView>(R.id.title_cat).text.toString())
        waitUntil { items.findViewById<View>(R.id.empty_text_ads).visibility == View.VISIBLE }
    }

    @Test
    fun adsPageOnScroll() {
        // 15 Kayak ads in category 10 are added before the screen opens, and blockingFirst waits
        // for each one.
        for (i in 1..15) App.injectPlaceAdViewModel().callCreatePostApi(JsonParser.parseString(
            """{"title":"Kayak $i","category":"10","state":"2","city":"1","price":"900"}""").asJsonObject).blockingFirst()
        val ads = openMotors("Boats").second.findViewById<RecyclerView>(R.id.recycler_item)
        waitUntil { ads.adapter?.itemCount == 15 }
        ads.scrollToPosition(14)
        // The first page holds 15; scrolling to its last row must add exactly one more item, for
        // 16, and the 16th must have id 119.
        waitUntil { (ads.adapter as RecentAdInfinityAdapter).run { itemCount == 16 && getItem(15)?.id == "119" } }
    }

    @Test
    fun aTappedSubCategoryPagesItsOwnAds() {
        // In Ajman, which has no Motors ads: Used Cars then holds 16 Toyotas and 3 Nissans.
        for (i in 1..19) App.injectPlaceAdViewModel().callCreatePostApi(JsonParser.parseString(
            """{"title":"Car $i","category":"${if (i > 16) 21 else 20}","state":"4","city":"1","price":"900"}""").asJsonObject).blockingFirst()
        // Set before the screen opens, so the ads it asks for are those of state 4.
        App.injectHomeViewModel().setStateId(4)
        val items = openMotors("Used Cars for Sale").second
        val ads = items.findViewById<RecyclerView>(R.id.recycler_item)
        // Worked numbers: the 19 cars give a first page of 15 and, after the scroll, 15 + 4 = 19.
        waitUntil { ads.adapter?.itemCount == 15 }
        ads.scrollToPosition(14)
        waitUntil { ads.adapter?.itemCount == 19 }
        val grid = items.findViewById<ViewGroup>(R.id.grid_sub_items)
        waitUntil { grid.childCount == 2 }
        // Within Toyota the 16 Toyotas must again page as 15 and then 16, all of them Toyotas, so
        // paging has to keep to the tapped entry instead of going back to Used Cars.
        tap(grid, "Toyota")
        waitUntil { ads.adapter?.itemCount == 15 }
        ads.scrollToPosition(14)
        waitUntil { (ads.adapter as RecentAdInfinityAdapter).run { itemCount == 16 && getItem(15)?.id != null } }
        assertEquals(setOf("Toyota"), (ads.adapter as RecentAdInfinityAdapter).items!!.map { it.category }.toSet())
    }

    @Test
    fun anEmptyCategoryStopsLoading() {
        val activity = Robolectric.buildActivity(SubCatsActivity::class.java).setup().get()
        // Made with newInstance and added straight to the content view, without the pager;
        // commitNow attaches it at once, so requireView works in the wait below.
        val empty = SubCatFragment.newInstance(0, "20")
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, empty).commitNow()
        waitUntil { empty.requireView().findViewById<View>(R.id.loading_view).visibility == View.GONE }
    }
}
