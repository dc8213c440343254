package com.belsavio.app.ui.details

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.belsavio.app.AppTest
import com.belsavio.app.R
import com.belsavio.app.app.App
import com.belsavio.stub.ApiServer
import com.jaredrummler.materialspinner.MaterialSpinner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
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
        // The loading view is hidden once the ad has loaded, and only then does the Apply button
        // act on the ad's data.
        waitUntil { details.findViewById<View>(R.id.loading_view).visibility == View.GONE }
        details.findViewById<View>(R.id.apply_job_button).performClick()
        // Running the main looper commits the transaction that adds the dialog, so
        // findFragmentByTag can see it.
        shadowOf(Looper.getMainLooper()).idle()
        val form = (details.supportFragmentManager.findFragmentByTag("dialog") as ApplyJobDialogFragment).requireView()
        // The spinners fill after the dialog appears. Waiting for six visa items keeps choose from
        // searching an empty list.
        waitUntil { form.findViewById<MaterialSpinner>(R.id.visa_status).getItems<Any>()?.size == 6 }
        return details to form
    }

    /** Opens the spinner's popup and taps the row showing [text]. */
    private fun choose(form: View, id: Int, text: String) {
        val spinner = form.findViewById<MaterialSpinner>(id)
        spinner.expand()
        val list = spinner.listView
        // first throws NoSuchElementException when no row shows text, so a missing option fails
        // the test at this line.
        val pos = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == text }
        // An item click with a null view still fires the spinner's item listener, the same as a
        // tap on that row.
        list.performItemClick(null, pos, pos.toLong())
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Taps Attach CV (storage granted) and answers the chooser with [picked]. */
    private fun attach(details: SubDetailsFragment, form: View, picked: Uri) {
        shadowOf(App.instance).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        form.findViewById<View>(R.id.attach_cv).performClick()
        // Answering the exact intent the screen started routes the result to its onActivityResult,
        // as if the user picked the file.
        shadowOf(details).receiveResult(shadowOf(details).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
    }

    /** Picks the four answers, writes [summary] and taps Apply. */
    private fun fillAndApply(form: View, summary: String) {
        choose(form, R.id.expectation, "AED 10,000 - 20,000")
        choose(form, R.id.commitment, "Full Time")
        choose(form, R.id.notice_period, "1 Month")
        choose(form, R.id.visa_status, "Visit Visa")
        form.findViewById<EditText>(R.id.cv_summary).setText(summary)
        form.findViewById<View>(R.id.apply_button).performClick()
    }

    private fun SubDetailsFragment.dialog() = supportFragmentManager.findFragmentByTag("dialog") as ApplyJobDialogFragment

    /** Each test sends at most one application, to a store of its own. */
    @After
    fun freshApi() = api.port().let { api.stop(); api = ApiServer.start(it) }

    @Test
    fun applyWithCv() {
        val (details, form) = openApply()
        // The prefilled name, email and phone match the demo user just logged in.
        assertEquals(listOf("Demo User", "demo@example.com", "0501234567"),
            listOf(R.id.user_name_job, R.id.user_email_job, R.id.user_phone_job).map { form.text(it) })
        // Tapping Apply with no CV and no answers must be rejected before anything is sent.
        form.findViewById<View>(R.id.apply_button).performClick()
        assertEquals("Fields Required", ShadowToast.getTextOfLatestToast())

        shadowOf(App.instance).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        form.findViewById<View>(R.id.attach_cv).performClick()
        val chooser = shadowOf(details).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)
        val picked = Uri.parse("content://com.android.providers.downloads.documents/document/my_cv.pdf")
        // Registering a stream for the URI lets the content resolver open it. Without this, the
        // pick fails the way gone.pdf does.
        shadowOf(details.contentResolver).registerInputStream(picked, ByteArrayInputStream("my cv".toByteArray()))
        shadowOf(details).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        val uploaded = api.uploadDir().resolve("my_cv.pdf")
        waitUntil { Files.exists(uploaded) && details.dialog().cvFileName.isNotEmpty() }
        assertEquals("my cv", String(Files.readAllBytes(uploaded)))
        assertEquals("my_cv.pdf", form.text(R.id.file_name))

        fillAndApply(form, "Ten years in accounting")
        // A successful apply removes the dialog, so the tag lookup returning null marks the end.
        waitUntil { api.applications().isNotEmpty() && details.supportFragmentManager.findFragmentByTag("dialog") == null }
        val sent = api.applications().single()
        // The payload carries the post id as the string "114", the chosen answers, the stored CV
        // name and the ad's own title.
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
        // Before storage access is granted, the tap requests permission and does not open the
        // chooser. nextStartedActivityForResult can be null here, hence the safe calls.
        assertNotEquals(Intent.ACTION_GET_CONTENT, shadowOf(details).nextStartedActivityForResult?.intent?.action)

        shadowOf(App.instance).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // Feeding the grant back through the activity's callback must open the chooser that the
        // earlier tap held back.
        details.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(details).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun unreadablePickIsToldAndARenamedUploadIsSentByItsStoredName() {
        val (details, form) = openApply()
        attach(details, form, Uri.parse("content://com.android.providers.downloads.documents/document/gone.pdf"))
        // No stream is registered for gone.pdf, so reading it fails, and the file name stays
        // empty.
        assertEquals("", form.text(R.id.file_name))
        assertNotNull(ShadowToast.getTextOfLatestToast()) // PickiT's reason

        val picked = Uri.parse("content://com.android.providers.downloads.documents/document/Ahmed%20CV.pdf")
        shadowOf(details.contentResolver).registerInputStream(picked, ByteArrayInputStream("cv".toByteArray()))
        attach(details, form, picked)
        waitUntil { details.dialog().cvFileName.isNotEmpty() }
        fillAndApply(form, "Five years in sales")
        waitUntil { api.applications().isNotEmpty() }
        assertEquals("Ahmed_CV.pdf", api.applications().single()["cv_file"].asString)
    }

    @Test
    fun getFilePathClosesItsCursor() {
        var answer = MatrixCursor(arrayOf(MediaStore.Images.Media.DATA)).apply { addRow(arrayOf("/sdcard/Download/cv.pdf")) }
        // The provider returns whatever answer holds at query time, so reassigning answer below
        // changes the next lookup's result.
        ShadowContentResolver.registerProviderInternal("cv.test", object : ContentProvider() {
            override fun onCreate() = true
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = answer
            override fun getType(u: Uri): String? = null
            override fun insert(u: Uri, v: ContentValues?): Uri? = null
            override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
            override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        val uri = Uri.parse("content://cv.test/cv")
        assertEquals("/sdcard/Download/cv.pdf", ApplyJobDialogFragment().getFilePath(App.instance, uri))
        // The cursor must be closed after a successful lookup.
        assertTrue(answer.isClosed)
        answer = MatrixCursor(arrayOf("name")) // no data column: the lookup fails
        // Without the data column the lookup gives null, and the cursor is still closed.
        assertEquals(null, ApplyJobDialogFragment().getFilePath(App.instance, uri))
        assertTrue(answer.isClosed)
    }
}
