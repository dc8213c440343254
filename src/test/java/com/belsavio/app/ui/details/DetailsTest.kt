package com.belsavio.app.ui.details

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.belsavio.app.AppTest
import com.belsavio.app.R
import com.belsavio.app.app.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date

class DetailsTest : AppTest() {

    private fun open(postId: Int): SubDetailsFragment {
        val intent = Intent(App.instance, SubDetailsFragment::class.java).putExtra("POST_ID", postId)
        // setup drives the activity through create, start and resume, so its load request is
        // already sent on return.
        return Robolectric.buildActivity(SubDetailsFragment::class.java, intent).setup().get()
    }

    /**
     * apply returns the same activity, so open(101).loaded() both waits and hands the screen back.
     */
    private fun SubDetailsFragment.loaded() = apply { waitUntil { findViewById<View>(R.id.loading_view).visibility == View.GONE } }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun showAdAndMailSeller() {
        val details = open(101).loaded()
        val screen = details.window.decorView
        // The expected date uses the same pattern and default zone as the app, so it matches on
        // any machine.
        assertEquals(listOf("Toyota Land Cruiser GXR 2019, full service history", "AED 145000", "Motors > Toyota",
            "Dubai > Dubai Marina", SimpleDateFormat("MMM dd, yyyy").format(Date(1718690000000)), "Omar Khalid"),
            listOf(R.id.recent_ad_title, R.id.recent_ad_price, R.id.recent_ad_category, R.id.recent_ad_location,
                R.id.recent_ad_time, R.id.user_name).map { screen.text(it) })
        assertTrue(screen.text(R.id.desc).startsWith("GCC spec Land Cruiser GXR V6"))
        val meta = details.findViewById<ViewGroup>(R.id.detail_params_layout)
        // The first cell holds one entry's key and value on two lines.
        assertEquals(5, meta.childCount) // 9 entries, two a row
        assertEquals("year\n2019", ((meta.getChildAt(0) as ViewGroup).getChildAt(0) as TextView).text.toString())
        assertEquals(3, details.findViewById<ViewPager>(R.id.scroll_pager).adapter!!.count)
        // For this ad, Mail and Call are visible while the job-only Apply button and CV link stay
        // hidden.
        assertEquals(listOf(true, true, false, false), listOf(R.id.mail_button, R.id.call_button, R.id.apply_job_button, R.id.cv_layout).map { screen.shown(it) })

        details.findViewById<View>(R.id.call_button).performClick()
        val dial = shadowOf(details).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The dial intent carries the seller's number and needs no call permission.
        assertEquals("tel:0524567890", dial.dataString)

        details.findViewById<View>(R.id.mail_button).performClick()
        // Without a logged-in user, the mail button only shows a toast and opens no dialog.
        assertEquals("Need to login for apply job", ShadowToast.getTextOfLatestToast())
        val login = App.injectLoginViewModel()
        login.setUserData(login.callLoginApi("demo@example.com", "secret12").blockingFirst().login!!.user)
        login.setLoggedIn(true)
        details.findViewById<View>(R.id.mail_button).performClick()
        // Idling commits the dialog transaction before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle()
        val form = (details.supportFragmentManager.findFragmentByTag("dialog") as CustomDialogFragment).requireView()
        assertEquals(listOf("Demo User", "demo@example.com", "0501234567"),
            listOf(R.id.mail_name, R.id.mail_email, R.id.mail_phone).map { form.text(it) })
        form.findViewById<EditText>(R.id.mail_comments).setText("Is it still available?")
        form.findViewById<View>(R.id.mail_send).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Mail Send Successfully" }
        val mail = api.mails().single()
        // The mail's title comes from the ad, not from anything typed into the form.
        assertEquals("Toyota Land Cruiser GXR 2019, full service history", mail["title"].asString)
        assertEquals("Is it still available?", mail["comments"].asString)
    }

    @Test
    fun jobAdsShowCvOrApply() {
        val wanted = open(116).loaded().window.decorView
        // Ad 116 links a CV file in place of an Apply button.
        assertTrue(wanted.shown(R.id.cv_layout) && !wanted.shown(R.id.apply_job_button))
        assertEquals("sara_haddad_cv.pdf", wanted.text(R.id.cv_text))

        val job = open(114).loaded()
        // Job ad 114 shows only Apply, with no mail, call or CV link.
        assertEquals(listOf(true, false, false, false), listOf(R.id.apply_job_button, R.id.mail_button, R.id.call_button,
            R.id.cv_layout).map { job.window.decorView.shown(it) })
        job.findViewById<View>(R.id.apply_job_button).performClick()
        assertEquals("Need to login for apply job", ShadowToast.getTextOfLatestToast())
        // Without login, Apply shows the toast and adds no dialog.
        assertNull(job.supportFragmentManager.findFragmentByTag("dialog"))
    }

    @Test
    fun unknownAdShowsRetry() {
        val details = open(999)
        waitUntil { details.window.decorView.shown(R.id.retry_button) }
        assertEquals("Ad not found.", ShadowToast.getTextOfLatestToast())
        assertEquals("Retry", details.window.decorView.text(R.id.loading_text))
    }
}
