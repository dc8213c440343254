package com.belsavio.app.ui.home

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belsavio.app.AppTest
import com.belsavio.app.R
import com.belsavio.app.ui.details.SubDetailsFragment
import com.belsavio.app.ui.home.home.HomeFragment
import com.belsavio.app.ui.home.home.RecentAdInfinityAdapter
import com.belsavio.stub.ApiServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class HomeFeedTest : AppTest() {

    private class Feed(val home: HomeActivity) {
        /**
         * single() fails the test unless exactly one HomeFragment is attached.
         */
        val fragment = home.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
        val grid: RecyclerView = home.findViewById(R.id.recycler_recentad)
        /**
         * A getter, so each read reflects the adapter's current list after later pages or reloads.
         */
        val ids get() = (grid.adapter as RecentAdInfinityAdapter).items!!.map { it.id }
        fun <T : View> view(id: Int): T = home.findViewById(id)
    }

    private fun feed() = Feed(Robolectric.buildActivity(HomeActivity::class.java).setup().get())

    /** Scrolls to the end of the grid as a user does and waits for the page it asks for. */
    private fun scrollToEnd(feed: Feed) {
        // Scrolling far past the end brings the last item into view, which is what makes the
        // fragment request the next page.
        feed.grid.scrollBy(0, 100_000)
        // Waiting on isLoading covers both a page that arrives and one that fails.
        waitUntil { !feed.fragment.isLoading }
    }

    @Test
    fun pagesOnScrollAndOpensAnAd() {
        val feed = feed()
        waitUntil { feed.grid.childCount > 0 }
        assertEquals(View.GONE, feed.view<View>(R.id.loading_view).visibility)
        assertEquals(2, (feed.grid.layoutManager as GridLayoutManager).spanCount)
        // The 15 latest of state 2 (the default state id), newest first.
        assertEquals(15, feed.ids.size)
        assertEquals("Toyota Land Cruiser GXR 2019, full service history",
            feed.grid.getChildAt(0).findViewById<TextView>(R.id.recent_ad_title).text.toString())

        scrollToEnd(feed)
        // 15 from the first page plus 4 from the second gives the 19 ids 101 through 119.
        assertEquals((101..119).map { "$it" }.toSet(), feed.ids.toSet())
        assertEquals(19, feed.ids.size)
        scrollToEnd(feed)
        // A further scroll finds nothing more, so the fragment marks the last page and the count
        // stays at 19.
        assertEquals(true, feed.fragment.isLastPage)
        assertEquals(19, feed.ids.size)

        feed.grid.scrollToPosition(0)
        // Idling lays the grid out again after the jump, so a view holder exists for position 1.
        shadowOf(Looper.getMainLooper()).idle()
        feed.grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val details = shadowOf(feed.home).nextStartedActivity
        assertEquals(SubDetailsFragment::class.java.name, details.component!!.className)
        // The second card is ad 110, passed to the details screen as POST_ID.
        assertEquals(110, details.getIntExtra("POST_ID", -1))

        // A state change reloads the first page, and paging starts over.
        feed.fragment.onStateChanged()
        // The reload replaces the list with a fresh first page of 15, and the next scroll pages
        // again to 19.
        waitUntil { feed.ids.size == 15 }
        scrollToEnd(feed)
        assertEquals(19, feed.ids.size)
    }

    @Test
    fun aStateChangeAfterTheFeedIsGoneIsIgnored() {
        // The test passes if calling the static listener after destroy throws nothing.
        Robolectric.buildActivity(HomeActivity::class.java).setup().destroy()
        HomeFragment.onStateChangeListener?.onStateChanged()
    }

    @Test
    fun failedLoadShowsRetryAndRetryReloads() {
        val port = api.port()
        api.stop()
        val feed = feed()
        val text = feed.view<TextView>(R.id.loading_text)
        waitUntil { text.text == "Retry" }
        assertEquals("An error occurred", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, feed.view<View>(R.id.loading_view).visibility)
        assertEquals(View.VISIBLE, feed.view<View>(R.id.retry_button).visibility)
        assertEquals(View.GONE, feed.view<View>(R.id.progress_load).visibility)

        // The stand-in back on the same port: retry reloads the first page.
        api = ApiServer.start(port)
        feed.view<View>(R.id.retry_button).performClick()
        // Retry resets the loading view at once, before any answer arrives.
        assertEquals("Loading..", text.text)
        assertEquals(View.GONE, feed.view<View>(R.id.retry_button).visibility)
        assertEquals(View.VISIBLE, feed.view<View>(R.id.progress_load).visibility)
        waitUntil { feed.grid.childCount > 0 }
        assertEquals(View.GONE, feed.view<View>(R.id.loading_view).visibility)
        assertEquals(15, feed.ids.size)
    }

    @Test
    fun failedNextPageKeepsTheLoadedAds() {
        val feed = feed()
        waitUntil { feed.grid.childCount > 0 }
        val port = api.port()
        api.stop()
        scrollToEnd(feed)
        assertEquals("An error occurred", ShadowToast.getTextOfLatestToast())
        // A failed next page leaves the 15 ads already shown in place.
        assertEquals(15, feed.ids.size)
        api = ApiServer.start(port)
    }
}
