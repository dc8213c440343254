/*
 * Tests the my-ads screen against the stub API server: listing the logged-in user's ads, showing
 * the empty text when the server cannot be reached, and listing nothing when the answer has no
 * records. logIn() calls the login API on the test thread and stores the returned user, so that
 * the screen asks for that user's ads. Each test logs in before building the activity, because the
 * screen reads the user when it is created.
 */
package com.belsavio.app.ui.myads

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belsavio.app.AppTest
import com.belsavio.app.R
import com.belsavio.app.app.App
import com.belsavio.stub.ApiServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class MyAdsTest : AppTest() {

    private fun logIn() {
        val login = App.injectLoginViewModel()
        // blockingFirst() holds the test thread until the login call's first result, so the user
        // is stored before the activity is built.
        login.setUserData(login.callLoginApi("demo@example.com", "secret12").blockingFirst().login!!.user)
        login.setLoggedIn(true)
    }

    @Test
    fun listMyAds() {
        logIn()
        val activity = Robolectric.buildActivity(MyAdActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_my_ads)
        // More than one laid-out child means rows 0 and 1 exist for the title checks.
        waitUntil { list.childCount > 1 }
        assertEquals(9, list.adapter!!.itemCount)
        assertEquals(listOf("Lost grey tabby cat near Al Barsha Pond Park", "iPhone 14 Pro 256GB, deep purple"),
            (0..1).map { list.getChildAt(it).findViewById<TextView>(R.id.recent_ad_title).text.toString() })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.empty_text).visibility)
        // Tapping an ad does not open an editor; it only shows a toast.
        list.getChildAt(0).performClick()
        assertEquals("Editing post currently only available through our website", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun serverDownShowsEmptyText() {
        logIn()
        // The port is saved so that the server can be restarted on the same port once the check is
        // done.
        val port = api.port()
        api.stop()
        val activity = Robolectric.buildActivity(MyAdActivity::class.java).setup().get()
        // The loading view hides once the request ends, whether it succeeded or failed, and then
        // the empty text must be showing.
        waitUntil { activity.findViewById<View>(R.id.loading_view).visibility == View.GONE }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.empty_text).visibility)
        api = ApiServer.start(port)
    }

    @Test
    fun answerWithoutRecordsListsNothing() {
        logIn()
        // "{}" has no records field, and the adapter must then hold zero items.
        App.injectMyAdViewModel().belsavioRepository = answering("getmyads.php", "{}")
        val activity = Robolectric.buildActivity(MyAdActivity::class.java).setup().get()
        waitUntil { activity.findViewById<View>(R.id.loading_view).visibility == View.GONE }
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.recycler_my_ads).adapter!!.itemCount)
    }
}
