/*
 * Tests the place-ad flow: going down through category levels, each a fragment added to the
 * activity together with a breadcrumb, to a form fragment whose fields come from the chosen
 * category, then publishing it to the stub server and reading the ad back. The activity and its
 * fragments keep category state in static fields, so @Before resets them and logs in a user before
 * building the activity. The helpers find a category cell by its text on the top level, wait for
 * the form and its location spinners, list the form's field labels, and swap in a repository whose
 * API fails a named method a set number of times. Other tests cover back navigation, breadcrumbs,
 * recreation, retries, image picks and the reuse of category cells.
 */
package com.belsavio.app.ui.placead

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belsavio.app.AppTest
import com.belsavio.app.R
import com.belsavio.app.app.App
import com.belsavio.app.data.BelsavioRepository
import com.belsavio.app.data.model.cats.RecordsItem
import com.belsavio.app.data.model.login.User
import com.belsavio.app.data.remote.BelsavioApi
import com.belsavio.app.data.remote.Parse
import com.belsavio.app.libs.nachos.NachoTextView
import com.google.gson.JsonArray
import com.jaredrummler.materialspinner.MaterialSpinner
import io.reactivex.Observable
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.lang.reflect.Proxy

class PlaceAdTest : AppTest() {

    private lateinit var controller: ActivityController<PlaceAdActivity>
    private lateinit var screen: PlaceAdActivity

    @Before
    fun freshProcessLoggedInAsDemoUser() {
        // These statics outlive a single activity, so without the reset one test's level count,
        // parent and categories would carry over into the next.
        PlaceAdActivity.catCount = 0
        PlaceAdActivity.OLDPARENTID = 0
        PlaceAdActivity.allCats = JsonArray()
        App.injectLoginViewModel().setUserData(User(id = "1", first_name = "Demo", last_name = "User",
            user_email = "demo@example.com", user_name = "demo@example.com_0501234567"))
        App.injectLoginViewModel().setLoggedIn(true)
        // The controller is kept so that restoredLevelsLoadTheirOwnCategory can recreate the same
        // activity.
        controller = Robolectric.buildActivity(PlaceAdActivity::class.java).setup()
        screen = controller.get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits for the category cell [title] on the level shown on top. */
    private fun cell(title: String): View {
        var cell: View? = null
        waitUntil {
            val found = ArrayList<View>()
            (screen.supportFragmentManager.fragments.lastOrNull()?.view ?: screen.window.decorView)
                .findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT)
            cell = found.firstOrNull { (it as TextView).text.toString() == title }
            cell != null
        }
        while (cell!!.parent !is RecyclerView) cell = cell!!.parent as View
        return cell!!
    }

    /** Taps each category cell in turn on the level shown on top. */
    private fun tap(vararg path: String) {
        // Idling after each tap commits the next level's fragment before the next title is looked
        // for.
        for (title in path) {
            cell(title).performClick()
            idle()
        }
    }

    /** Taps the path, then waits for the filled form (with its location lists, if [located]). */
    private fun openForm(vararg path: String, located: Boolean = true): View {
        tap(*path)
        var form: View? = null
        waitUntil {
            form = (screen.supportFragmentManager.fragments.lastOrNull() as? PlaceAdFormFragment)?.view
            // The form counts as ready when its field container has children and, if located, all
            // three location spinners have items; located = false is for tests in which the
            // location loads fail.
            form != null && form!!.findViewById<ViewGroup>(R.id.cat_items).childCount > 0 && (!located ||
                listOf(R.id.country_spinner, R.id.state_spinner_ad, R.id.city_spinner)
                    .all { form!!.findViewById<MaterialSpinner>(it).getItems<Any>()?.isNotEmpty() == true })
        }
        return form!!
    }

    /** The form's fields in order: the labels, and the hints of text fields. */
    private fun fields(form: View) = form.findViewById<ViewGroup>(R.id.cat_items).run {
        (0 until childCount).map { getChildAt(it) }.mapNotNull {
            // An EditText gives its hint; only a view whose class is exactly TextView gives its
            // text, which leaves out subclasses such as CheckBox and Button; all other views are
            // skipped.
            if (it is EditText) it.hint.toString() else if (it.javaClass == TextView::class.java) (it as TextView).text.toString() else null
        }
    }

    /** The next [times] calls of the API's [method] fail as if the network were down. */
    private fun failNext(method: String, times: Int = 1) {
        // The app's real API, to which every call that is not failed is passed on.
        val real = App.belsavioRepository.belsavioApi
        var left = times
        // A dynamic proxy of BelsavioApi: calls to the named method return an Observable error
        // while left-- > 0 holds. The test reads the count before lowering it, so times = 3 fails
        // calls one to three and later calls reach the real API. args.orEmpty() covers methods
        // called with no arguments. Only the place-ad view model's repository is replaced.
        App.injectPlaceAdViewModel().belsavioRepository = BelsavioRepository(Proxy.newProxyInstance(
            BelsavioApi::class.java.classLoader, arrayOf(BelsavioApi::class.java)) { _, m, args ->
            if (m.name == method && left-- > 0) Observable.error<Any>(IOException("unreachable"))
            else m.invoke(real, *args.orEmpty())
        } as BelsavioApi, null)
    }

    private fun crumbs(): List<String> {
        // The crumb row alternates crumb TextViews with " > " separators, and the filter drops the
        // separators.
        val row = screen.findViewById<ViewGroup>(R.id.krumbsView).getChildAt(0) as ViewGroup
        return (0 until row.childCount).map { (row.getChildAt(it) as TextView).text.toString() }.filter { it != " > " }
    }

    private fun fillBasicInfo(form: View, title: String) {
        form.findViewById<EditText>(R.id.title_item).setText(title)
        form.findViewById<EditText>(R.id.desc_item).setText("One owner, full service history")
        form.findViewById<EditText>(R.id.mobile_item).setText("0509998888")
        form.findViewById<EditText>(R.id.price_item).setText("61000")
    }

    private fun publish(form: View) {
        form.findViewById<View>(R.id.publish_button).performClick()
        idle()
    }

    /** The demo user's newest ad, read back through getmyads.php and getsingle.php. */
    private fun newestAdOfDemoUser() = App.belsavioRepository.run {
        // The first record in the my-ads answer is taken as the newest ad, and its id is used to
        // fetch that ad's full details.
        val id = callGetMyAds(Parse().getUserData("1", 15, 1)).blockingFirst().body()!!.records!!.first()!!.id!!
        callDetailsApi(Parse().getDetailData(id.toInt())).blockingFirst().body()!!
    }

    @Test
    fun placeAnAdWithAGalleryPicture() {
        val form = openForm("Motors", "Motorcycles")
        fillBasicInfo(form, "Honda CBR 600 2018")
        form.findViewById<EditText>(1001).setText("2018") // Year, between the Condition and Warranty spinners

        form.findViewById<View>(R.id.upload_image).performClick()
        idle()
        val found = ArrayList<View>()
        ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(found, "Gallery", View.FIND_VIEWS_WITH_TEXT)
        found.single { it is Button }.performClick()
        // The pick is started for a result, and the chooser intent carries the actual image pick
        // in EXTRA_INTENT.
        val chooser = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals("image/*", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type) // an image chooser
        // The gallery answers with a content uri that its provider can open and query.
        val uri = Uri.parse("content://com.example.gallery/images/7")
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // Both a byte stream and a cursor are registered for the uri, so the form can read the
        // image and query its DATA column.
        shadowOf(screen.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png) }
        shadowOf(screen.contentResolver).setCursor(uri, RoboCursor().apply {
            setColumnNames(listOf(MediaStore.Images.Media.DATA))
            setResults(arrayOf(arrayOf<Any>("/sdcard/DCIM/honda.png")))
        })
        // The result goes to the activity with the chooser's own intent, and from there it must
        // reach the form fragment.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(uri))
        // The user waits for the upload's answer before publishing.
        val fragment = screen.supportFragmentManager.fragments.last() as PlaceAdFormFragment
        // imageName starts as "no-image.jpg" and changes once the upload has been answered.
        waitUntil { fragment.imageName != "no-image.jpg" }

        publish(form)
        waitUntil { screen.isFinishing }
        assertEquals("Post Created Successfully", ShadowToast.getTextOfLatestToast())
        val ad = newestAdOfDemoUser().record!!
        // The title is stored as a JSON object keyed by language.
        assertEquals("{\"en\":\"Honda CBR 600 2018\"}", ad.title)
        assertEquals("Motorcycles", ad.category)
        // The upload folder must hold exactly one file, and that file's name becomes the featured
        // image.
        assertEquals(api.uploadDir().toFile().list()!!.single(), ad.featured_img)
    }

    @Test
    fun publishSendsBasicInfoDynamicFieldsCheckedExtrasAndTags() {
        val form = openForm("Motors", "Used Cars for Sale", "Toyota")
        fillBasicInfo(form, "Toyota RAV4 2021 hybrid")
        form.findViewById<EditText>(1000).setText("2021") // Year
        form.findViewById<EditText>(1001).setText("15000") // Kilometers
        val bodyType = form.findViewById<MaterialSpinner>(1002)
        bodyType.expand()
        bodyType.listView.performItemClick(null, 0, 0) // "SUV": the list leaves out the shown "Sedan"
        form.findViewById<CheckBox>(3001).performClick() // Cruise Control
        form.findViewById<CheckBox>(3005).performClick() // Sunroof
        val tags = form.findViewById<NachoTextView>(R.id.nacho_text_view)
        // The trailing space turns each typed word into a chip: "red used " gives two chips.
        tags.setText("red used ")
        assertEquals(listOf("red", "used"), tags.allChips.map { it.text.toString() })

        publish(form)
        waitUntil { screen.isFinishing }
        val ad = newestAdOfDemoUser()
        val r = ad.record!!
        assertEquals(listOf("{\"en\":\"Toyota RAV4 2021 hybrid\"}", "{\"en\":\"One owner, full service history\"}",
            "0509998888", "61000", "Toyota", "United Arab Emirates", "Abu Dhabi", "Dubai Marina", "1", "red,used"),
            listOf(r.title, r.description, r.phone_no, r.price, r.category, r.country, r.state, r.city, r.created_by, r.tags))
        // The dynamic fields come first, in form order, followed by the checked extras numbered
        // from 1. Spinners left alone send 1, and body_type is 2 because SUV was chosen.
        assertEquals(listOf("year=2021", "kilometers=15000", "body_type=2", "fuel_type=1", "transmission=1", "color=1",
            "extras_1=Cruise Control", "extras_2=Sunroof"), ad.meta!!.map { "${it!!.key}=${it.value}" })
    }

    @Test
    fun missingFieldsAreRefusedAndBackLeavesOneLevelAtATime() {
        val form = openForm("Motors", "Used Cars for Sale", "Toyota")
        assertEquals(listOf("Motors", "Used Cars for Sale", "Toyota"), crumbs())
        // An empty title on its own is enough for the basic-info refusal.
        fillBasicInfo(form, "")
        publish(form)
        assertEquals("Basic Info Required", ShadowToast.getTextOfLatestToast())
        fillBasicInfo(form, "Toyota Corolla 2019")
        form.findViewById<EditText>(1000).setText("2019")
        publish(form)
        // With Year filled but Kilometers empty, the refusal names Kilometers, so the required
        // fields are checked in order and only the first missing one is reported.
        assertEquals("Kilometers Field Required", ShadowToast.getTextOfLatestToast())

        // Each back press removes one level, so the breadcrumbs and the fragment count shrink
        // together; once no fragments are left, the activity is still open, and one more back
        // press finishes it.
        for (left in listOf(listOf("Motors", "Used Cars for Sale"), listOf("Motors"), listOf())) {
            screen.onBackPressed()
            idle()
            assertEquals(left, crumbs())
            assertEquals(left.size, screen.supportFragmentManager.fragments.size)
        }
        assertFalse(screen.isFinishing)
        screen.onBackPressed()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun earlierLevelsKeepTheirOwnCategoryAfterBreadcrumbsAndBack() {
        openForm("Motors", "Used Cars for Sale", "Toyota")
        val row = screen.findViewById<ViewGroup>(R.id.krumbsView).getChildAt(0) as ViewGroup
        // After these clicks the Motors level is on top, and the Motorcycles form must show
        // Motorcycles' fields, not those of Toyota.
        repeat(2) { row.getChildAt(0).performClick(); idle() } // up to the Motors level
        assertEquals(listOf("Condition", "Year", "Warranty"), fields(openForm("Motorcycles")))

        // Two back presses from the Motorcycles form reach the top level; waiting for Mobile
        // Phones confirms that the Electronics level has loaded. Going back from there, the
        // Classifieds level must still open its own Furniture form.
        repeat(2) { screen.onBackPressed(); idle() }
        tap("Classifieds", "Electronics")
        cell("Mobile Phones")
        screen.onBackPressed()
        idle()
        assertEquals(listOf("Condition", "Age"), fields(openForm("Furniture & Home")))
    }

    @Test
    fun restoredLevelsLoadTheirOwnCategory() {
        openForm("Motors", "Used Cars for Sale", "Toyota")
        // A process restore: the shared ids start empty again.
        PlaceAdSubFragment.PARENTID = ""
        PlaceAdFormFragment.CATID = ""
        screen = controller.recreate().get()
        assertEquals("Year", fields(openForm())[0])
        screen.onBackPressed()
        idle()
        cell("Nissan")
        screen.onBackPressed()
        idle()
        cell("Motorcycles")
    }

    @Test
    fun aNewLaunchAfterPublishingStartsAfresh() {
        val form = openForm("Motors", "Motorcycles")
        fillBasicInfo(form, "Yamaha R1 2020")
        form.findViewById<EditText>(1001).setText("2020")
        publish(form)
        waitUntil { screen.isFinishing }
        // A new activity built after publishing must not reuse the finished flow's state; the
        // Furniture form has to show its own fields.
        screen = Robolectric.buildActivity(PlaceAdActivity::class.java).setup().get()
        assertEquals(listOf("Condition", "Age"), fields(openForm("Classifieds", "Furniture & Home")))
    }

    @Test
    fun failedLoadsToastOnceAndRetryTheMappedCategory() {
        // The first category load fails: exactly one toast appears and the loading text becomes
        // Retry.
        failNext("callGetCategories")
        val failed = Robolectric.buildActivity(PlaceAdActivity::class.java).setup().get()
        waitUntil { failed.findViewById<TextView>(R.id.loading_text).text == "Retry" }
        assertEquals(1, ShadowToast.shownToastCount())

        // The form's field load fails once; after Retry, the form must load Toyota's fields and
        // not fall back to Motors.
        failNext("callGetAdItems")
        tap("Motors", "Used Cars for Sale", "Toyota")
        var form: View? = null
        waitUntil {
            form = screen.supportFragmentManager.fragments.last().view
            form?.findViewById<TextView>(R.id.loading_text)?.text == "Retry"
        }
        form!!.findViewById<View>(R.id.retry_button).performClick()
        // openForm with no path only waits for the retried form to fill.
        assertEquals("Year", fields(openForm())[0]) // the cars' fields, not those of Motors
    }

    @Test
    fun publishBeforeTheLocationsLoadDoesNotCrash() {
        // Three location calls fail, so the form is published with empty location spinners and
        // must still succeed.
        failNext("callLocationApi", 3)
        val form = openForm("Motors", "Motorcycles", located = false)
        fillBasicInfo(form, "Yamaha R1 2020")
        form.findViewById<EditText>(1001).setText("2020")
        publish(form)
        waitUntil { screen.isFinishing }
        assertEquals("Post Created Successfully", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun checkboxGroupsAroundOtherFieldsKeepTheirOwnKeysAndBoxes() {
        // Commercial for Sale: Amenities boxes, Size, Property Type, Vehicle Extras boxes.
        val form = openForm("Property for Sale", "Commercial for Sale")
        fillBasicInfo(form, "Corner showroom")
        form.findViewById<EditText>(1001).setText("2400") // Size
        form.findViewById<CheckBox>(3001).performClick() // Built-in Wardrobes
        form.findViewById<CheckBox>(3010).performClick() // Navigation System, the second group's third
        publish(form)
        waitUntil { screen.isFinishing }
        // Each checkbox group keeps its own key prefix and starts its numbering at 1, even with
        // Size and Property Type between the two groups.
        assertEquals(listOf("amenities_1=Built-in Wardrobes", "size=2400", "property_type=1", "vehicle_extras_1=Navigation System"),
            newestAdOfDemoUser().meta!!.map { "${it!!.key}=${it.value}" })
    }

    @Test
    fun galleryPickWithoutAPathColumnUploadsAndClosesWhatItOpened() {
        val form = openForm("Motors", "Motorcycles")
        // The cursor for this uri has only a display-name column and no DATA path, so the image
        // must be read from the stream.
        val uri = Uri.parse("content://com.example.documents/document/image%3A7")
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // Each stream opened adds one and each close takes one away; zero at the end means every
        // stream that was opened was closed.
        var openStreams = 0
        shadowOf(screen.contentResolver).registerInputStreamSupplier(uri) {
            openStreams++
            object : ByteArrayInputStream(png) { override fun close() { openStreams-- } }
        }
        val cursor = RoboCursor().apply {
            setColumnNames(listOf("_display_name"))
            setResults(arrayOf(arrayOf<Any>("honda.png")))
        }
        shadowOf(screen.contentResolver).setCursor(uri, cursor)
        val fragment = screen.supportFragmentManager.fragments.last() as PlaceAdFormFragment
        // Calling the fragment's result handler directly skips the chooser and delivers the picked
        // uri.
        fragment.onActivityResult(200, Activity.RESULT_OK, Intent().setData(uri))
        waitUntil { fragment.imageName != "no-image.jpg" }
        assertTrue(cursor.isClosed)
        assertEquals(0, openStreams)
        assertNotNull(form.findViewById<ImageView>(R.id.the_img).drawable)
        api.uploadDir().resolve(fragment.imageName).toFile().delete() // the other upload test counts the files
    }

    @Test
    fun aCategoryWithoutAnIconShowsNoneInARecycledCell() {
        // The two records are bound one after the other to the same holder; the first shows a
        // drawable, and binding the second, which has no icon, must clear it rather than keep the
        // first cell's image.
        val adapter = PlaceAdAdapter(listOf(RecordsItem(title = "Motors"), RecordsItem(title = "Deals")), screen)
        val holder = adapter.onCreateViewHolder(FrameLayout(screen), 0)
        val image = holder.itemView.findViewById<ImageView>(R.id.imageView)
        adapter.onBindViewHolder(holder, 0)
        waitUntil { image.drawable != null }
        adapter.onBindViewHolder(holder, 1)
        idle()
        assertNull(image.drawable)
    }
}
