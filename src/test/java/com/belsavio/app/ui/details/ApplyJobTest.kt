package com.belsavio.app.ui.details

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.belsavio.app.AppTest
import com.belsavio.app.R
import com.belsavio.app.app.App
import com.jaredrummler.materialspinner.MaterialSpinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.nio.file.Files

class ApplyJobTest : AppTest() {

    /** Logs in, opens the Jobs ad 114 and taps Apply; gives the details screen and the dialog's view. */
    private fun openApply(): Pair<SubDetailsFragment, View> {
        val login = App.injectLoginViewModel()
        login.setUserData(login.callLoginApi("demo@example.com", "secret12").blockingFirst().login!!.user)
        login.setLoggedIn(true)
        val intent = Intent(App.instance, SubDetailsFragment::class.java).putExtra("POST_ID", 114)
        val details = Robolectric.buildActivity(SubDetailsFragment::class.java, intent).setup().get()
        waitUntil { details.findViewById<View>(R.id.loading_view).visibility == View.GONE }
        details.findViewById<View>(R.id.apply_job_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val form = (details.supportFragmentManager.findFragmentByTag("dialog") as ApplyJobDialogFragment).requireView()
        waitUntil { form.findViewById<MaterialSpinner>(R.id.visa_status).getItems<Any>()?.size == 6 }
        return details to form
    }

    /** Opens the spinner's popup and taps the row showing [text]. */
    private fun choose(form: View, id: Int, text: String) {
        val spinner = form.findViewById<MaterialSpinner>(id)
        spinner.expand()
        val list = spinner.listView
        val pos = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == text }
        list.performItemClick(null, pos, pos.toLong())
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun applyWithCv() {
        val (details, form) = openApply()
        assertEquals(listOf("Demo User", "demo@example.com", "0501234567"),
            listOf(R.id.user_name_job, R.id.user_email_job, R.id.user_phone_job).map { form.text(it) })
        form.findViewById<View>(R.id.apply_button).performClick()
        assertEquals("Fields Required", ShadowToast.getTextOfLatestToast())

        shadowOf(App.instance).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        form.findViewById<View>(R.id.attach_cv).performClick()
        val chooser = shadowOf(details).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)
        val picked = Uri.parse("content://com.android.providers.downloads.documents/document/my_cv.pdf")
        shadowOf(details.contentResolver).registerInputStream(picked, ByteArrayInputStream("my cv".toByteArray()))
        shadowOf(details).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        val uploaded = api.uploadDir().resolve("my_cv.pdf")
        waitUntil { Files.exists(uploaded) }
        assertEquals("my cv", String(Files.readAllBytes(uploaded)))
        assertEquals("my_cv.pdf", form.text(R.id.file_name))

        choose(form, R.id.expectation, "AED 10,000 - 20,000")
        choose(form, R.id.commitment, "Full Time")
        choose(form, R.id.notice_period, "1 Month")
        choose(form, R.id.visa_status, "Visit Visa")
        form.findViewById<EditText>(R.id.cv_summary).setText("Ten years in accounting")
        form.findViewById<View>(R.id.apply_button).performClick()
        waitUntil { api.applications().isNotEmpty() && details.supportFragmentManager.findFragmentByTag("dialog") == null }
        val sent = api.applications().single()
        assertEquals(listOf("114", "demo@example.com", "AED 10,000 - 20,000", "Full Time", "1 Month", "Visit Visa",
            "Ten years in accounting", "my_cv.pdf", "Senior Accountant for a trading company"),
            listOf("post_id", "user_email", "salary_expectations", "commitment", "notice_period", "visa_status",
                "cv_summary", "cv_file", "title").map { sent[it].asString })
    }

    @Test
    fun attachCvAsksForStoragePermission() {
        val (details, form) = openApply()
        form.findViewById<View>(R.id.attach_cv).performClick()
        val request = shadowOf(details).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        assertNotEquals(Intent.ACTION_GET_CONTENT, shadowOf(details).nextStartedActivityForResult?.intent?.action)

        shadowOf(App.instance).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        details.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(details).nextStartedActivityForResult.intent.action)
    }
}
