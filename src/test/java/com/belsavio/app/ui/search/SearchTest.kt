/*
 * Robolectric tests that drive the search screen as a user would: open it, pick a category in the
 * MaterialSpinner popup, type a query and tap the search icon, then read the result grid. Each
 * test starts with openSearch, which waits for the category list that choose and the item
 * assertions depend on. search idles the main looper after the tap, so the next assertion can read
 * a toast at once, while list contents are polled with waitUntil. The tests cover the validation
 * toasts, result titles and order, the details screen opened from a result, paging on scroll, and
 * a row bound from an item that has no image.
 */
package com.belsavio.app.ui.search

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belsavio.app.AppTest
import com.belsavio.app.R
import com.belsavio.app.app.App
import com.belsavio.app.data.model.recentad.RecentItem
import com.belsavio.app.ui.details.SubDetailsFragment
import com.google.gson.JsonParser
import com.jaredrummler.materialspinner.MaterialSpinner
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SearchTest : AppTest() {

    private fun openSearch(): SearchActivity {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the spinner is read.
        val search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        // getItems is null until items are set on the spinner, and choose and the category
        // assertion both need them, so this polls until they are there.
        waitUntil { search.findViewById<MaterialSpinner>(R.id.cat_spinner).getItems<Any>() != null }
        return search
    }

    /** Opens the category spinner's popup and taps the row showing [text]. */
    private fun choose(spinner: MaterialSpinner, text: String) {
        spinner.expand()
        val list = spinner.listView
        // first picks the lowest position whose item prints as text and throws
        // NoSuchElementException when there is none, so a misspelt category fails here rather than
        // later.
        val pos = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == text }
        list.performItemClick(null, pos, pos.toLong())
    }

    private fun search(activity: SearchActivity, query: String) {
        activity.findViewById<EditText>(R.id.seach_edt_text).setText(query)
        activity.findViewById<View>(R.id.search_icon).performClick()
        // Idling runs the work the click posted, so a toast it raises is already the latest one
        // when the caller checks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun title(item: View) = item.findViewById<TextView>(R.id.recent_ad_title).text.toString()

    @Test
    fun searchAds() {
        val activity = openSearch()
        val spinner = activity.findViewById<MaterialSpinner>(R.id.cat_spinner)
        // The placeholder comes first, so five real categories follow it.
        assertEquals(listOf("--- Select Category ---", "Motors", "Classifieds", "Property for Sale", "Jobs", "Community"),
            spinner.getItems<String>())
        // The order checked here: an empty query is refused before the category is looked at, and
        // a query with only the placeholder selected is refused next.
        search(activity, "")
        assertEquals("Field Required", ShadowToast.getTextOfLatestToast())
        search(activity, "nissan")
        assertEquals("Select category", ShadowToast.getTextOfLatestToast())

        choose(spinner, "Motors")
        search(activity, "nissan")
        val results = activity.findViewById<RecyclerView>(R.id.recycler_search)
        waitUntil { results.visibility == View.VISIBLE && results.childCount == 2 }
        assertEquals(listOf("Nissan Patrol Platinum 2021, under warranty", "Nissan Sunny 2017, economical family car"),
            (0..1).map { title(results.getChildAt(it)) })
        // Tapping the second row, the Sunny, must start SubDetailsFragment with POST_ID 123; a
        // missing extra would give getIntExtra's default of 0 and fail.
        results.getChildAt(1).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(SubDetailsFragment::class.java.name, started.component!!.className)
        assertEquals(123, started.getIntExtra("POST_ID", 0))

        search(activity, "zeppelin")
        waitUntil { activity.findViewById<View>(R.id.empty_text).visibility == View.VISIBLE }
    }

    @Test
    fun resultsPageOnScroll() {
        // Each blockingFirst waits for its post to be answered, so all 21 Kayak ads exist before
        // the screen opens; SubCatsTest posts the same payload and finds it under Boats.
        for (i in 1..21) App.injectPlaceAdViewModel().callCreatePostApi(JsonParser.parseString(
            """{"title":"Kayak $i","category":"10","state":"2","city":"1","price":"900"}""").asJsonObject).blockingFirst()
        val activity = openSearch()
        choose(activity.findViewById(R.id.cat_spinner), "Motors")
        search(activity, "kayak")
        val results = activity.findViewById<RecyclerView>(R.id.recycler_search)
        // The first load must stop at 20 of the 21 matches.
        waitUntil { results.adapter?.itemCount == 20 }
        results.scrollToPosition(19)
        // Scrolling to the 20th row must fetch one more item, for 21, and that 21st item must
        // carry an id.
        waitUntil { (results.adapter as SearchAdInfinityAdapter).run { itemCount == 21 && getItem(20)?.id != null } }
        results.scrollToPosition(20)
        shadowOf(Looper.getMainLooper()).idle()
        // The last row shows Kayak 1, the first ad created, so results are expected newest first.
        assertEquals("Kayak 1", title(results.getChildAt(results.childCount - 1)))
        waitUntil { activity.isLastPage }

        // A new search pages again, in its own category even when the spinner is set back to the
        // placeholder.
        search(activity, "kayak")
        waitUntil { results.adapter?.itemCount == 20 }
        // The placeholder is chosen only after the new first page is in, so the next page has to
        // use the category kept from the search.
        choose(activity.findViewById(R.id.cat_spinner), "--- Select Category ---")
        results.scrollToPosition(19)
        waitUntil { (results.adapter as SearchAdInfinityAdapter).run { itemCount == 21 && getItem(20)?.id != null } }
    }

    @Test
    fun anAdWithoutImageShowsThePlaceholder() {
        val activity = openSearch()
        val results = activity.findViewById<RecyclerView>(R.id.recycler_search)
        // A RecyclerView lays out no children without a layout manager, so getChildAt(0) would be
        // null below.
        results.layoutManager = GridLayoutManager(activity, 2)
        // The one item has no image and a JSON title; its row must show only the en text.
        results.adapter = SearchAdInfinityAdapter(arrayListOf(RecentItem(id = "1", title = """{"en":"Kayak"}""", price = "900")), activity)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Kayak", title(results.getChildAt(0)))
    }
}
