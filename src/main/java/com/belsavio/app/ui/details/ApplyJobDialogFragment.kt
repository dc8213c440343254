/*
 * Lets the signed-in user apply for a job post from a dialog. It pre-fills name, email and phone
 * from saved preferences, fills four spinners from the job-items API, and sends the form through
 * SubCatsViewModel. A CV is attached in steps: attach_cv checks the storage permission and asks
 * for it if missing, opens a document picker, hands the returned URI to PickiT to resolve to a
 * local path, uploads that file and keeps the server's name in cvFileName. callApplyJobApi reads
 * cvFileName when the user taps apply, so a CV name is sent only if the upload answered before
 * that tap. Each network call runs on the io scheduler, is observed on the main thread and is
 * passed to subscribe.
 */
package com.belsavio.app.ui.details

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import com.belsavio.app.R
import com.belsavio.app.app.App
import com.belsavio.app.base.BaseDialogFragment
import com.belsavio.app.data.model.applyjobitem.FieldItem
import com.belsavio.app.data.model.applyjobitem.JobItem
import com.belsavio.app.data.pref.GlobalPreferManager
import com.belsavio.app.ui.subcats.SubCatsViewModel
import com.belsavio.app.utils.pickit.PickiT
import com.belsavio.app.utils.pickit.PickiTCallbacks
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import com.jaredrummler.materialspinner.MaterialSpinner
import kotlinx.android.synthetic.main.apply_job_dialog.view.*
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions
import java.io.File
import java.net.URISyntaxException

/**
 * Acts as the target of three callback sets: EasyPermissions reports permission answers, PickiT
 * reports the resolved file path, and the picker result arrives in onActivityResult.
 */
class ApplyJobDialogFragment : BaseDialogFragment(), EasyPermissions.PermissionCallbacks, PickiTCallbacks {
    companion object {

        /**
         * Stores the post id, user id and title under "post_id", "user_id" and "title", the keys
         * callApplyJobApi reads back. A fragment built without these arguments sends null for each
         * of them.
         */
        fun newInstance(postId: String, userID: String, titlePost: String): ApplyJobDialogFragment {
            val args = Bundle()
            val fragment = ApplyJobDialogFragment()
            args.putString("post_id", postId)
            args.putString("user_id", userID)
            args.putString("title", titlePost)
            fragment.arguments = args
            return fragment
        }

    }

    /**
     * PickiT's progress and start events are only logged. The dialog shows nothing while PickiT
     * works.
     */
    override fun PickiTonProgressUpdate(progress: Int) {
        Log.e("PICKIT", "PROGRESS $progress")
    }

    override fun PickiTonStartListener() {
        Log.e("PICKIT", "STARTED")
    }

    /**
     * PickiT calls this once it has resolved the picked URI to a local path, and the CV is
     * uploaded straight away. When it could not, the path is null and its reason is shown.
     */
    override fun PickiTonCompleteListener(path: String?, wasDriveFile: Boolean, wasUnknownProvider: Boolean, wasSuccessful: Boolean, reason: String?) {
        if (path != null) callCVUploadApi(File(path)) else toaster.show(reason.toString())
    }

    /**
     * All three API calls go through this view model: the job-items load, the CV upload and the
     * final apply.
     */
    val subCatsViewModel: SubCatsViewModel = App.injectSubCatsViewModel()
    private var content: String? = null

    /**
     * 6001 is the request code passed at the attach_cv request, and any other code is ignored.
     * After the grant the picker opens at once, so the user does not need to tap attach_cv again.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        when (requestCode) {
            6001 -> {
                run {
                    startFileChooser()
                }
            }
        }
    }

    /**
     * The app-settings dialog opens only when a permission is marked permanently denied. After a
     * plain denial nothing happens, and tapping attach_cv asks again.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this).build().show()
        }
    }

    // The system answers the request made from attach_cv here; EasyPermissions turns it into the
    // callbacks above.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Shows the dialog with no frame, styled by DialogTheme.
        setStyle(STYLE_NO_FRAME, R.style.DialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.apply_job_dialog, container, false)
        // The job-items request starts before the view is returned. Its answer is delivered
        // through the main thread, so the callback that reads the view runs after this method has
        // returned.
        getJobItems()
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Missing preference keys read as "", so a user with FIRST_NAME "Ana" and no LAST_NAME
        // starts with the name "Ana " (trailing space).
        this.view!!.user_name_job.setText(GlobalPreferManager.getString("FIRST_NAME", "") + " " + GlobalPreferManager.getString("LAST_NAME", ""))
        this.view!!.user_email_job.setText(GlobalPreferManager.getString("USER_EMAIL", ""))
        this.view!!.user_phone_job.setText(GlobalPreferManager.getString("USER_PHONE", ""))

        val cancelButton = view.findViewById<Button>(R.id.cancel_button)
        val applyButton = view.findViewById<Button>(R.id.apply_button)
        cancelButton.setOnClickListener { dismiss() }
        applyButton.setOnClickListener {

            // Index 0 of each spinner is the "--------" placeholder that addItems puts first, so
            // selectedIndex 0 means nothing was chosen.
            if (this.view!!.user_name_job.text.isEmpty() ||
                this.view!!.user_email_job.text.isEmpty() ||
                this.view!!.user_phone_job.text.isEmpty() ||
                this.view!!.expectation.selectedIndex == 0 ||
                this.view!!.commitment.selectedIndex == 0 ||
                this.view!!.notice_period.selectedIndex == 0 ||
                this.view!!.visa_status.selectedIndex == 0 ||
                this.view!!.cv_summary.text.isEmpty()) {
                Toast.makeText(activity, "Fields Required", Toast.LENGTH_SHORT).show()
            } else {
                callApplyJobApi()
            }

        }

        this.view!!.attach_cv.setOnClickListener {

            val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)

            // If the permission is already held, the picker opens directly. Otherwise
            // EasyPermissions shows the "Storage Permission" rationale and requests it with code
            // 6001, and the answer comes back through onRequestPermissionsResult.
            if (EasyPermissions.hasPermissions(activity?.applicationContext!!, *permissions)) {
                startFileChooser()
            } else {
                EasyPermissions.requestPermissions(this, "Storage Permission", 6001, *permissions)
            }
        }


    }

    private fun callApplyJobApi() {
        // The dialog cannot be cancelled by the user. The success callback dismisses it.
        val progressDialog = ProgressDialog(activity)
        progressDialog.setMessage("Applying")
        progressDialog.setCancelable(false)
        progressDialog.show()

        val name = view!!.user_name_job.text.toString()
        val email = view!!.user_email_job.text.toString()
        val phone = view!!.user_phone_job.text.toString()
        // Reads the label each spinner shows, so the chosen item's name, not its position, is
        // sent.
        val expectation = view!!.expectation.text.toString()
        val commitment = view!!.commitment.text.toString()
        val notice_period = view!!.notice_period.text.toString()
        val visa_status = view!!.visa_status.text.toString()
        val cv_summary = view!!.cv_summary.text.toString()
        val post_id = arguments?.getString("post_id")
        val user_id = arguments?.getString("user_id")
        // This name is set by the CV upload callback. It stays empty when no CV was attached, or
        // its upload failed or has not answered yet, because the required-fields check does not
        // cover it.
        val file_name = cvFileName

        return subscribe(
            subCatsViewModel.callApplyJobApi(
                name,
                email,
                phone,
                expectation,
                commitment,
                notice_period,
                visa_status,
                cv_summary,
                post_id,
                user_id,
                file_name,
                arguments?.getString("title")
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    progressDialog.dismiss()
                    // A null error means the application was accepted. The server message is shown
                    // in both cases, but the dialog closes only on success, so the user can edit
                    // the form and tap apply again.
                    if (it.error == null) {
                        toaster.show(it.message)
                        dismiss()
                    } else {
                        toaster.show(it.message)
                    }
                }) {
                    // Errors from the request itself, not the server's error field, are logged and
                    // their message shown.
                    Log.w("TAG", it)
                    toaster.show(it.localizedMessage)
                })
    }

    fun startFileChooser() {
        val chooseFile: Intent
        val anyMimeType = "*/*"

        chooseFile = Intent(Intent.ACTION_GET_CONTENT)
        chooseFile.type = anyMimeType

        var mimeTypes = arrayOf<String>("application/msword", // doc
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",// docx
            "application/vnd.ms-powerpoint",// ppt
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",// pptx
            "application/vnd.ms-excel", // xls
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",//xlsx
            "text/plain", "application/pdf")

        // CATEGORY_OPENABLE limits the picker to content that can be opened as a stream.
        chooseFile.addCategory(Intent.CATEGORY_OPENABLE)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            chooseFile.type = if (mimeTypes.size == 1) mimeTypes[0] else anyMimeType
            if (mimeTypes.isNotEmpty()) {
                chooseFile.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
            }
        } else {
            // Older versions take the MIME types joined with '|'
            var mimeTypesStr = ""
            for (mimeType in mimeTypes) {
                mimeTypesStr += "$mimeType|"
            }
            // Drops the trailing '|' left by the loop, e.g. "text/plain|application/pdf|" becomes
            // "text/plain|application/pdf".
            chooseFile.type = mimeTypesStr.substring(0, mimeTypesStr.length - 1)
        }
        // Request code 7 is the one onActivityResult checks before resolving the picked file.
        startActivityForResult(chooseFile, 7)
    }

    private fun getJobItems() {
        return subscribe(
            subCatsViewModel.callJobItemsApi()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({

                    // All four loading indicators are hidden on any answer, whether it carries an
                    // error or not.
                    view!!.progress_commitment.visibility = View.GONE
                    view!!.progress_expectation.visibility = View.GONE
                    view!!.progress_notice.visibility = View.GONE
                    view!!.progress_visa.visibility = View.GONE

                    if (it.error == null) {
                        // Spinners are filled only when the record list has at least one entry.
                        // Otherwise they stay as the layout left them.
                        if (it.applyJobItems?.record?.size!! > 0) {
                            val items: ArrayList<JobItem> = ArrayList()
                            items.addAll(it.applyJobItems!!.record as ArrayList<JobItem>)

                            // Each record picks its spinner by a substring of table_name, and the
                            // first match in this chain wins. A record that matches no name is
                            // skipped, and a later record for the same spinner replaces the
                            // earlier list.
                            for (i in items.indices) {

                                if (items[i].table_name!!.contains("salary_expectations")) {
                                    addItems(items, i, R.id.expectation)
                                } else if (items[i].table_name!!.contains("job_commitment")) {
                                    addItems(items, i, R.id.commitment)
                                } else if (items[i].table_name!!.contains("job_notice_period")) {
                                    addItems(items, i, R.id.notice_period)
                                } else if (items[i].table_name!!.contains("job_visa_status")) {
                                    addItems(items, i, R.id.visa_status)
                                }


                            }
                        }
                    } else {
                        toaster.show(it.message)
                    }
                }) {
                    Log.w("TAG", it)
                    toaster.show(it.localizedMessage)
                })
    }

    private fun addItems(
        items: ArrayList<JobItem>,
        i: Int,
        spinnerId: Int
    ) {
        // The placeholder goes first, so real items start at index 1. Entries with a null name are
        // skipped. For values [A, null, B] the spinner shows ["--------", "A", "B"], so position 2
        // is B, not the null entry.
        val listItems = arrayListOf<String>()
        listItems.add("--------")
        for (j in 0 until items[i].value?.size!!) {
            val item: FieldItem? = items[i].value?.get(j)
            item?.name?.let { listItems.add(it) }
        }
        view!!.findViewById<MaterialSpinner>(spinnerId)
            .setItems(listItems)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled pick (result not OK) or another request code does nothing, so the previous
        // CV state stays as it was.
        if (requestCode == 7) {
            if (resultCode == Activity.RESULT_OK) {
                val path = data?.data?.path
                val selectedUri: Uri? = data?.data
                // PickiT resolves the URI away from this call and answers through
                // PickiTonCompleteListener. The SDK level is passed so it can choose the handling
                // for this Android version.
                PickiT(activity, this).getPath(selectedUri, Build.VERSION.SDK_INT)
            }
        }
    }

    private fun callCVUploadApi(f: File) {
        // The name is shown before the upload finishes; callApplyJobApi submits cvFileName, which
        // the answer below sets.
        view!!.file_name.text = f.name
        return subscribe(
            subCatsViewModel.cvUpload(f)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (it.error == null) {

                        // The server reports a duplicate through its message text. In that case
                        // the local file name is kept, because the answer's img is not read.
                        // Otherwise the name comes from img, and a null img turns into the text
                        // "null".
                        if (it.message.contains("Sorry, file already exists.")) {
                            cvFileName = f.name
                        } else {
                            cvFileName = it.img?.filename.toString()
                        }

                    } else {
                        // On a server error cvFileName keeps its earlier value, so a name from a
                        // previous successful upload is still the one sent.
                        toaster.show(it.message)
                    }
                }) {
                    Log.w("TAG", it)
                    toaster.show(it.localizedMessage)
                })
    }

    @Throws(URISyntaxException::class)
    fun getFilePath(context: Context, uri: Uri): String? {
        var uri = uri
        var selection: String? = null
        var selectionArgs: Array<String>? = null
        // Document URIs on KITKAT (Android 4.4) and later need to be resolved per provider
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context.applicationContext, uri)) {
            when {
                isExternalStorageDocument(uri) -> {
                    val docId = DocumentsContract.getDocumentId(uri)
                    val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    // The document id has the form "volume:relative path", e.g.
                    // "primary:Documents/cv.pdf" becomes the external storage directory plus
                    // "/Documents/cv.pdf". The volume part is not used.
                    return Environment.getExternalStorageDirectory().toString() + "/" + split[1]
                }
                isDownloadsDocument(uri) -> {
                    val id = DocumentsContract.getDocumentId(uri)
                    // The numeric document id is appended to the public downloads URI, and the
                    // DATA query below runs on that URI.
                    uri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), id.toLong())
                }
                isMediaDocument(uri) -> {
                    val docId = DocumentsContract.getDocumentId(uri)
                    val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    // The id has the form "type:row", e.g. "image:42" queries the images table
                    // with _id = 42. A type other than image, video or audio leaves the document
                    // URI in place but still applies the _id selection.
                    val type = split[0]

                    when (type) {
                        "image" -> {
                            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        }
                        "video" -> {
                            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        }
                        "audio" -> {
                            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        }
                    }
                    selection = "_id=?"
                    selectionArgs = arrayOf(split[1])
                }
            }
        }
        if ("content".equals(uri.scheme!!, ignoreCase = true)) {
            // For this provider the last path segment is returned as the path, without a query.
            if (isGooglePhotosUri(uri))
                return uri.lastPathSegment

            val projection = arrayOf(MediaStore.Images.Media.DATA)
            try {
                val cursor = context.contentResolver.query(uri, projection, selection, selectionArgs, null)
                // A null cursor or a missing column throws, is caught below, and ends in a null
                // return. use closes the cursor on every way out.
                cursor.use {
                    val columnIndex = cursor!!.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                    if (cursor.moveToFirst()) {
                        return cursor.getString(columnIndex)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else if ("file".equals(uri.scheme!!, ignoreCase = true)) {
            return uri.path
        }

        return null
    }

    /**
     * Written only by the CV upload answer and read only by callApplyJobApi. It stays "" until an
     * upload succeeds.
     */
    var cvFileName: String = ""

    /**
     * These checks compare the URI authority exactly with a fixed provider authority. getFilePath
     * uses them to choose how to rewrite a document URI.
     */
    fun isExternalStorageDocument(uri: Uri): Boolean {
        return "com.android.externalstorage.documents" == uri.authority
    }

    fun isDownloadsDocument(uri: Uri): Boolean {
        return "com.android.providers.downloads.documents" == uri.authority
    }

    fun isMediaDocument(uri: Uri): Boolean {
        return "com.android.providers.media.documents" == uri.authority
    }

    fun isGooglePhotosUri(uri: Uri): Boolean {
        return "com.google.android.apps.photos.content" == uri.authority
    }

}
