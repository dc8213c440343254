/*
 * Builds the place-ad form for one category and publishes it as a new post. When the view is
 * created, it loads three location lists into the country, state and city spinners. It also picks
 * which category's field records to fetch, using the category id and PlaceAdActivity.allCats, and
 * turns those records into generated EditText, MaterialSpinnerLan and CheckBox views under
 * cat_items. Generated views are numbered in two runs, 1000 upward for one view per record and
 * 3000 upward for checkboxes, and the publish handler walks mainRecords in the same order to find
 * them again, so updateUi and that handler must keep the same numbering. A picked or captured
 * image is scaled, written as a JPEG into the cache directory and uploaded, and the returned
 * filename is kept for the post. Publishing checks the basic fields, assembles one JSON object
 * from fixed values, location ids, generated fields and chip tags, and sends it through
 * placeAdViewModel.
 */
package com.belsavio.app.ui.placead

import android.app.Activity.RESULT_OK
import android.app.ProgressDialog
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat

import com.belsavio.app.R
import com.belsavio.app.app.App
import com.belsavio.app.base.BaseFragment
import com.belsavio.app.data.model.location.LocationsItem
import com.belsavio.app.data.model.placeaditem.RecordItem
import timber.log.Timber
import com.belsavio.app.libs.alertview.AlertView
import com.belsavio.app.libs.alertview.enums.AlertActionStyle
import com.belsavio.app.libs.alertview.enums.AlertStyle
import com.belsavio.app.libs.alertview.objects.AlertAction
import com.jaredrummler.materialspinner.MaterialSpinner
import com.belsavio.app.libs.materialspinner.MaterialSpinnerLan
import com.belsavio.app.libs.nachos.NachoTextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.nostra13.universalimageloader.core.ImageLoader

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Relies on BaseFragment for setContentView, toaster and subscribe, and every Rx request in this
 * class is handed to subscribe once it is started.
 */
class PlaceAdFormFragment : BaseFragment() {

    companion object {


        /**
         * This is held in the companion, so every instance shares it and each newInstance call
         * overwrites it. Each instance reads its own id from its arguments, which survive
         * recreation. A null catId is stored as the text "null", which toInt rejects with
         * NumberFormatException.
         */
        var CATID = ""
        /**
         * Only the arguments entry is read back by this class, through categoryId; the companion
         * CATID is written here but never read in this class.
         */
        fun newInstance(catId: Int?): PlaceAdFormFragment {
            val fragment = PlaceAdFormFragment()
            fragment.arguments = Bundle().apply { putString("CATID", catId.toString()) }
            CATID = catId.toString()
            return fragment
        }
    }

    /**
     * Obtained from App when the fragment is constructed; every network call in this class
     * (locations, category records, post creation, image upload) goes through it.
     */
    val placeAdViewModel: PlaceAdViewModel = App.injectPlaceAdViewModel()

    /** This instance's category id, as handed to newInstance. */
    private val categoryId: String get() = requireArguments().getString("CATID")!!

    var newImageBase64 = ""
    /**
     * Field records of the loaded category, in the order updateUi laid them out, so record i owns
     * view id 1000 + i. A successful getCatItemToAdd replaces its contents. On the category 12
     * path it stays empty, because that path passes its own list straight to updateUi, so the
     * publish loop then adds no post_meta entries.
     */
    var mainRecords = ArrayList<RecordItem>()
    /**
     * Filled by callLocationsApi callbacks; publish looks up each list by its spinner's
     * selectedIndex, which lines up because each spinner's labels are built from the same list in
     * the same order.
     */
    var cityItemArr: ArrayList<LocationsItem> = arrayListOf()
    var countryItemArr: ArrayList<LocationsItem> = arrayListOf()
    var stateItemArr: ArrayList<LocationsItem> = arrayListOf()
    /**
     * Start at 1 and are changed only by the spinner listeners that callLocationsApi installs.
     */
    var selectedCityID = 1
    var selectedCountryID = 1
    var selectedStateID = 1
    /**
     * Stays at this default until an upload succeeds; each later successful upload in
     * callImageUploadApi overwrites it.
     */
    var imageName = "no-image.jpg"


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return setContentView(R.layout.place_ad_form, inflater, container)
    }

    /**
     * Runs in this order: location requests, category records, placeholder image, tag input, then
     * the two button handlers. The handlers read the generated views only when clicked, so it does
     * not matter in which order the requests finish.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts three independent requests; each one fills only its own spinner and list, and
        // they may finish in any order.
        callLocationsApi()


        // Category 12 does not call the network: a single record with an empty value list makes
        // updateUi build exactly one EditText, hinted "Plate Number".
        if (categoryId.toInt() == 12) {
            val plateNumberRecords = ArrayList<RecordItem>()
            val item = RecordItem()
            item.name = "Plate Number"
            item.value = arrayListOf()
            plateNumberRecords.add(item)
            updateUi(plateNumberRecords)
        } else {
            // Tested in this order, and the first match wins. contains compares JsonPrimitive
            // values, so only string elements with this text match. For example, if allCats holds
            // "6" and "19", the first branch fetches 19. If it holds "6" but neither "19" nor
            // "45", this category's own records are fetched with community 900.
            if (PlaceAdActivity.allCats.contains(JsonPrimitive("19"))) {
                getCatItemToAdd(19)
            } else if (PlaceAdActivity.allCats.contains(JsonPrimitive("6")) && !PlaceAdActivity.allCats.contains(
                    JsonPrimitive("45")
                )
            ) {
                // A non-zero community means an error response leads to an empty extra-field form
                // instead of the retry screen (see getCatItemToAdd).
                getCatItemToAdd(categoryId.toInt(), 900)
            } else if (PlaceAdActivity.allCats.contains(JsonPrimitive("69"))) {
                getCatItemToAdd(69)
            } else if (categoryId.toInt() == 29 || categoryId.toInt() == 28 || categoryId.toInt() == 24 || categoryId.toInt() == 23) {
                getCatItemToAdd(4)
            } else {
                getCatItemToAdd(categoryId.toInt())
            }

        }

        ImageLoader.getInstance().displayImage(
            "drawable://${R.drawable.no_image}",
            requireView().findViewById<ImageView>(R.id.the_img), App.options
        )


        // Tags are typed into this view as chips; at publish time their texts are joined with
        // commas into the tags property.
        requireView().findViewById<NachoTextView>(R.id.nacho_text_view)
            .addChipTerminator(' ', 2)
        requireView().findViewById<NachoTextView>(R.id.nacho_text_view)
            .enableEditChipOnTouch(true, true)

        // Offers camera, gallery or cancel; the request codes 0 and 200 are how onActivityResult
        // tells the camera and gallery results apart.
        requireView().findViewById<Button>(R.id.upload_image).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(it: View) {
                val alert =
                    AlertView("", "Choose from below", AlertStyle.DIALOG)
                alert.addAction(
                    AlertAction(
                        "Camera",
                        AlertActionStyle.DEFAULT
                    ) { action: AlertAction ->
                        val captureIntent =
                            Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        // Request code 0: the camera result may carry only a thumbnail bitmap in
                        // its extras instead of a Uri, and onActivityResult handles both forms.
                        startActivityForResult(captureIntent, 0)
                    })
                alert.addAction(
                    AlertAction(
                        "Gallery",
                        AlertActionStyle.DEFAULT
                    ) { action: AlertAction ->
                        val intent =
                            Intent()
                        intent.type =
                            "image/*"
                        intent.action =
                            Intent.ACTION_GET_CONTENT
                        // Request code 200: the result carries a content Uri of the chosen image.
                        startActivityForResult(
                            Intent.createChooser(
                                intent,
                                "Select Picture"
                            ), 200
                        )
                    })
                // Cancel runs no code of its own.
                alert.addAction(AlertAction("Cancel", AlertActionStyle.NEGATIVE) { action: AlertAction ->

                })
                // The cast fails if the fragment is not attached or its host is not an
                // AppCompatActivity.
                alert.show(activity as AppCompatActivity)
            }
        })

        requireView().findViewById<Button>(R.id.publish_button).setOnClickListener(object :
            View.OnClickListener {
            // Nothing is sent unless the four basic fields are filled and every generated EditText
            // is non-empty; the first empty generated field ends the handler with a toast naming
            // its hint.
            override fun onClick(view: View) {
                val basicInfoJson = JsonObject()
                // One toast covers all four basic fields; it does not say which one is empty.
                if (!validateBasicInfo()) {
                    toaster.show("Basic Info Required")
                }
                else {
                    val title_item = requireView().findViewById<EditText>(R.id.title_item)
                    basicInfoJson.addProperty("title", title_item.text.toString())
                    val desc_item = requireView().findViewById<EditText>(R.id.desc_item)
                    basicInfoJson.addProperty("desc", desc_item.text.toString())
                    val mobile_item =
                        requireView().findViewById<EditText>(R.id.mobile_item)
                    basicInfoJson.addProperty("mobile", mobile_item.text.toString())
                    val price_item = requireView().findViewById<EditText>(R.id.price_item)
                    basicInfoJson.addProperty("price", price_item.text.toString().toDouble())
                    val countrySpinner =
                        requireView().findViewById<MaterialSpinner>(R.id.country_spinner)
                    // The spinner's current index is read directly here; selectedCountryID,
                    // selectedStateID and selectedCityID are not used for the request. While a
                    // list is not loaded (still on its way, or its request failed) no id is sent.
                    basicInfoJson.addProperty(
                        "country",
                        countryItemArr.getOrNull(countrySpinner.selectedIndex)?.id?.toInt()
                    )
                    val stateSpinner =
                        requireView().findViewById<MaterialSpinner>(R.id.state_spinner_ad)
                    basicInfoJson.addProperty(
                        "state",
                        stateItemArr.getOrNull(stateSpinner.selectedIndex)?.id?.toInt()
                    )
                    val cityspinner =
                        requireView().findViewById<MaterialSpinner>(R.id.city_spinner)
                    basicInfoJson.addProperty(
                        "city",
                        cityItemArr.getOrNull(cityspinner.selectedIndex)?.id?.toInt()
                    )
                    // An upload still running when Publish is tapped is not waited for; whatever
                    // imageName holds at this moment is sent.
                    basicInfoJson.addProperty("featured_img", imageName)
                    // Every post is sent with purpose "sell" and with empty zip code and
                    // coordinates.
                    basicInfoJson.addProperty("purpose", "sell")
                    basicInfoJson.addProperty("zip_code", "")
                    basicInfoJson.addProperty("latitude", "")
                    basicInfoJson.addProperty("longitude", "")
                    basicInfoJson.addProperty("created_by", placeAdViewModel.getUserId())
                    // All three timestamps are Unix seconds as text, from three separate clock
                    // reads, so they can differ by one if a second boundary falls between reads.
                    // Example: 1234999 ms becomes "1234".
                    basicInfoJson.addProperty(
                        "create_time",
                        (System.currentTimeMillis() / 1000).toString()
                    )
                    basicInfoJson.addProperty(
                        "publish_time",
                        (System.currentTimeMillis() / 1000).toString()
                    )
                    basicInfoJson.addProperty(
                        "last_update_time",
                        (System.currentTimeMillis() / 1000).toString()
                    )
                    basicInfoJson.addProperty("status", 1)
                    basicInfoJson.addProperty("featured", 0)
                    basicInfoJson.addProperty("report", 0)
                    // Category ids come from the view model rather than from this fragment's
                    // categoryId, and allCats is attached whole as post_cat_meta.
                    basicInfoJson.addProperty("parent_category", placeAdViewModel.getApiParentCatId())
                    basicInfoJson.addProperty("category", placeAdViewModel.getApiCatId())
                    basicInfoJson.add("post_cat_meta", PlaceAdActivity.allCats)


                    val postMetaJson = JsonArray()
                    // Must start at the same value updateUi used for its first checkbox, so that
                    // both walk the same id sequence.
                    var idChkBox = 3000
                    // Walks the records by index. View id 1000 + i is the EditText or
                    // MaterialSpinnerLan that updateUi made for record i. A checkbox record owns
                    // no view with that id, so it reaches the table_name branch.
                    for (i in mainRecords.indices) {
                        // If view with specified id is instance of EditText
                        if (requireView().findViewById<View>(1000 + i) is EditText) {
                            val edt = requireView().findViewById<EditText>(1000 + i)
                            if (edt.text.isEmpty()) {
                                toaster.show("${edt.hint} Field Required")
                                return
                            }
                            Timber.e("EDT " + edt.text.toString())
                            val postMetaObj = JsonObject()
                            // key is the record's alias and value is the raw typed text.
                            postMetaObj.addProperty("key", mainRecords[i].alias)
                            postMetaObj.addProperty("table_name", mainRecords[i].table_name)
                            postMetaObj.addProperty("value", edt.text.toString())
                            postMetaJson.add(postMetaObj)
                        } else if (requireView().findViewById<View>(1000 + i) is MaterialSpinnerLan) {
                            val spinner =
                                requireView().findViewById<MaterialSpinnerLan>(1000 + i)
                            // Spinner item n is taken as value n of the record; updateUi leaves
                            // null-named values out of the items, so this pairing holds when every
                            // name in the list is non-null.
                            Timber.e("SPINNER " + mainRecords[i].value?.get(spinner.selectedIndex))
                            val postMetaObj = JsonObject()
                            postMetaObj.addProperty("key", mainRecords[i].alias)
                            postMetaObj.addProperty("table_name", mainRecords[i].table_name)
                            // Sends the chosen value's id rather than its shown name.
                            postMetaObj.addProperty(
                                "value",
                                mainRecords[i].value?.get(spinner.selectedIndex)?.id
                            )
                            postMetaJson.add(postMetaObj)
                        } else if (mainRecords[i].table_name == "cat_car_extras" || mainRecords[i].table_name == "cat_property_sale_extras") {
                            // count numbers only the checked boxes. Example: alias "extras" with
                            // boxes A, B, C where A and C are checked gives keys extras_1 and
                            // extras_2.
                            var count = 1
                            // Checkboxes carry ids from 3000 upward. They are numbered in the
                            // order updateUi created them across all checkbox groups, and only
                            // values with a non-null name get one, so idChkBox carries on from
                            // the previous group.
                            for (j in 0 until mainRecords[i].value!!.count { it?.name != null }) {
                                // The post-increment moves idChkBox on for unchecked boxes too, so
                                // the next group starts at its own first id.
                                val checkBox =
                                    requireView().findViewById<View>(idChkBox++)
                                if (checkBox is CheckBox) {
                                    if (checkBox.isChecked) {
                                        val postMetaObj = JsonObject()
                                        postMetaObj.addProperty("key", mainRecords[i].alias + "_" + count)
                                        postMetaObj.addProperty(
                                            "table_name",
                                            mainRecords[i].table_name
                                        )
                                        // The value is the checkbox's label text, not an id.
                                        postMetaObj.addProperty("value", checkBox.text.toString())
                                        postMetaJson.add(postMetaObj)
                                        count++
                                    }
                                }
                            }
                        }
                    }

                    // Example: chips "red" and "new" become "red,new" after the trailing comma is
                    // dropped below.
                    val stringBuilder = StringBuilder()
                    if (requireView().findViewById<NachoTextView>(R.id.nacho_text_view).allChips.size > 0) {
                        for (chip in requireView().findViewById<NachoTextView>(R.id.nacho_text_view).allChips) {
                            stringBuilder.append(chip.text.toString())
                            stringBuilder.append(",")
                        }
                    }

                    // Drop the trailing comma
                    if (stringBuilder.isNotEmpty()) {
                        stringBuilder.deleteCharAt(stringBuilder.length - 1)
                    }
                    basicInfoJson.addProperty("tags", stringBuilder.toString())
                    // post_meta is attached only after the loop, so an early return above sends
                    // nothing at all.
                    basicInfoJson.add("post_meta", postMetaJson)
                    Timber.e(basicInfoJson.toString())
                    callPostApi(basicInfoJson)
                }


            }
        })
    }

    /**
     * Shows a non-cancelable progress dialog, then sends the assembled post on the io scheduler
     * and handles the result on the main thread.
     */
    private fun callPostApi(basicInfoJson: JsonObject) {
        val dialog = ProgressDialog(activity)
        dialog.setMessage("Creating Post")
        dialog.setCancelable(false)
        dialog.show()
        val disposable: Disposable =
            placeAdViewModel.callCreatePostApi(basicInfoJson).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                    {
                        // Dismissed on every response; a response with error set keeps the user on
                        // the form and shows its message.
                        dialog.dismiss()
                        if (it.error == null) {
                            toaster.show("Post Created Successfully")
                            // Finishes the host activity, so the whole place-ad screen closes, not
                            // only this fragment.
                            activity?.finish()
                        } else {
                            toaster.show(it.message)
                        }
                    },
                    {
                        Log.w("TAG", it)
                        toaster.show(it.localizedMessage)
                    }
                )
        subscribe(disposable)
    }

    /**
     * Returns true only when title, description, mobile and price are all non-empty; text made
     * only of spaces counts as filled. All four fields are checked every time.
     */
    private fun validateBasicInfo(): Boolean {
        var isValidInfo = true
        val title_item = requireView().findViewById<EditText>(R.id.title_item)
        isValidInfo = title_item.text.isNotEmpty()
        val desc_item = requireView().findViewById<EditText>(R.id.desc_item)
        if (desc_item.text.isEmpty()) isValidInfo = false
        val mobile_item = requireView().findViewById<EditText>(R.id.mobile_item)
        if (mobile_item.text.isEmpty()) isValidInfo = false
        val price_item = requireView().findViewById<EditText>(R.id.price_item)
        if (price_item.text.isEmpty()) isValidInfo = false
        return isValidInfo
    }


    /**
     * Adds a PlaceAdSubFragment for parentCat into container_ad on top of the current content, and
     * adds it to the back stack so Back removes it.
     */
    private fun showSubFragment(parentCat: Int?) {
        val fragmentTransaction = activity?.supportFragmentManager?.beginTransaction()
        fragmentTransaction?.add(R.id.container_ad, PlaceAdSubFragment.newInstance(parentCat))
        fragmentTransaction?.addToBackStack("PlaceAdSubFragment")
        fragmentTransaction?.commit()
    }

    /**
     * Shows the loading overlay and fetches catId's field records. On success it hides the
     * overlay, replaces mainRecords and builds their views. An error response goes to the retry
     * screen when community is 0, or to an empty extra-field form otherwise. A thrown error always
     * goes to the retry screen.
     */
    fun getCatItemToAdd(catId: Int, community: Int = 0) {
        requireView().findViewById<RelativeLayout>(R.id.loading_view).visibility = View.VISIBLE
        val disposable: Disposable =
            placeAdViewModel.callGetCatItems(catId).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                    {
                        if (it.error == null) {
                            requireView().findViewById<RelativeLayout>(R.id.loading_view).visibility = View.GONE
                            mainRecords.clear()
                            mainRecords.addAll(it.placeAdItem?.record as ArrayList<RecordItem>)
                            // Builds views from mainRecords itself, so record i's view ids match
                            // index i in the publish loop.
                            updateUi(mainRecords)
                        } else {
                            if (community != 0){
                                requireView().findViewById<RelativeLayout>(R.id.loading_view).visibility = View.GONE
                                // updateUi(null) adds nothing, so only the fixed basic fields stay
                                // on the form.
                                updateUi(null)
                            }
                            else showError(it.message, catId)
                        }
                    },
                    {
                        Log.w("TAG", it)
                        toaster.show(it.localizedMessage)
                        // The overlay stays visible here, and showError turns it into the retry
                        // state.
                        showError(it.localizedMessage, catId)
                    }
                )
        subscribe(disposable)


    }

    /**
     * Appends views to cat_items for each record. A non-empty value list gives a label plus a
     * checkbox group (extras tables) or a MaterialSpinnerLan; an empty list gives an EditText.
     * Example: records [text, spinner, extras with 3 named values, text] give EditText 1000,
     * spinner 1001, no view at 1002, checkboxes 3000 to 3002, and EditText 1003.
     */
    private fun updateUi(records: List<RecordItem>?) {
        var idEdt = 1000
        var idChkBox = 3000
        // A null list adds nothing.
        records?.let {
            for (item in records) {
                // Every record must have a non-null value list, or the !! throws; an empty list
                // marks a free-text field.
                if (item.value!!.size > 0) {
                    // Both table names are matched here ignoring case.
                    if ("cat_car_extras".equals(
                            item.table_name,
                            ignoreCase = true
                        ) || "cat_property_sale_extras".equals(
                            item.table_name,
                            ignoreCase = true
                        )
                    ) {
                        // A checkbox group takes no view id but uses one up, so that every
                        // record keeps id 1000 plus its index for the publish loop.
                        idEdt++
                        val txtRec = TextView(activity)
                        val layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                        txtRec.setPadding(
                            resources.getDimension(R.dimen._7sdp).toInt(),
                            resources.getDimension(R.dimen._5sdp).toInt(),
                            0,
                            0
                        )
                        txtRec.layoutParams = layoutParams
                        (txtRec.layoutParams as LinearLayout.LayoutParams).setMargins(
                            resources.getDimension(R.dimen._5sdp).toInt(),
                            resources.getDimension(R.dimen._2sdp).toInt(),
                            resources.getDimension(R.dimen._5sdp).toInt(),
                            0
                        )
                        txtRec.text = item.name
                        txtRec.textSize = resources.getDimension(R.dimen._3sdp)

                        // Resources.getFont needs API 26; older devices load the same font through
                        // ResourcesCompat.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            val gothamBook = resources.getFont(R.font.gotham_book)
                            txtRec.typeface = gothamBook
                        } else {
                            txtRec.typeface = activity?.let { ResourcesCompat.getFont(it, R.font.gotham_book) }
                        }

                        requireView().findViewById<LinearLayout>(R.id.cat_items).addView(txtRec)

                        // The current row; a new one starts at every even value index, so boxes
                        // fill rows two at a time.
                        var linearLayout: LinearLayout? = null
                        val checkBoxGroup = LinearLayout(activity)
                        checkBoxGroup.orientation = LinearLayout.VERTICAL
                        val checkBoxGroupParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                        checkBoxGroupParams.leftMargin = 25
                        checkBoxGroupParams.rightMargin = 25

                        checkBoxGroup.layoutParams = checkBoxGroupParams

                        for (i in 0 until item.value!!.size) {
                            val value = item.value?.get(i)?.name
                            if (value != null) {
                                // Two checkboxes per row
                                if (i % 2 == 0) {
                                    // Example: five named values give rows (0,1), (2,3) and (4).
                                    linearLayout = LinearLayout(activity)
                                    linearLayout.orientation = LinearLayout.HORIZONTAL
                                    linearLayout.layoutParams = LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT
                                    )
                                    checkBoxGroup.addView(linearLayout)
                                }

                                val box = CheckBox(activity)
                                // Same order the publish loop follows when it counts the non-null
                                // names in each group.
                                box.id = idChkBox
                                val params = LinearLayout.LayoutParams(
                                    0,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                                )
                                // Width 0 with weight 1 splits the row equally, so each of two
                                // boxes takes half.
                                params.weight = 1.0f
                                box.layoutParams = params
                                box.text = value


                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    val gothamBook = resources.getFont(R.font.gotham_book)
                                    box.typeface = gothamBook
                                } else {
                                    box.typeface = activity?.let { ResourcesCompat.getFont(it, R.font.gotham_book) }
                                }

                                box.textSize = resources.getDimension(R.dimen._3sdp)
                                linearLayout?.addView(box)
                                idChkBox++
                            }
                        }
                        requireView().findViewById<LinearLayout>(R.id.cat_items).addView(checkBoxGroup)
                    } else {
                        val txtRec = TextView(activity)
                        val layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                        txtRec.setPadding(
                            resources.getDimension(R.dimen._7sdp).toInt(),
                            resources.getDimension(R.dimen._5sdp).toInt(),
                            0,
                            0
                        )
                        txtRec.layoutParams = layoutParams
                        (txtRec.layoutParams as LinearLayout.LayoutParams).setMargins(
                            resources.getDimension(R.dimen._5sdp).toInt(),
                            resources.getDimension(R.dimen._2sdp).toInt(),
                            resources.getDimension(R.dimen._5sdp).toInt(),
                            0
                        )
                        txtRec.text = item.name
                        txtRec.textSize = resources.getDimension(R.dimen._3sdp)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            val gothamBook = resources.getFont(R.font.gotham_book)
                            txtRec.typeface = gothamBook
                        } else {
                            txtRec.typeface = activity?.let { ResourcesCompat.getFont(it, R.font.gotham_book) }
                        }

                        requireView().findViewById<LinearLayout>(R.id.cat_items).addView(txtRec)

                        // Only non-null names become spinner items.
                        val items = ArrayList<String>()
                        for (valueItem in item.value!!) {
                            val value = valueItem?.name
                            if (value != null) {
                                items.add(value)
                            }
                        }

                        val spinner = MaterialSpinnerLan(activity)
                        // Post-increment: this spinner takes the current id, and the next record
                        // gets the following one.
                        spinner.id = idEdt++
                        spinner.layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                        (spinner.layoutParams as LinearLayout.LayoutParams).setMargins(
                            15,
                            15,
                            15,
                            0
                        )
                        spinner.setItems(items)
                        requireView().findViewById<LinearLayout>(R.id.cat_items).addView(spinner)
                    }
                } else {
                    // The hint is the record name, which the publish handler repeats in its "Field
                    // Required" toast when this field is left empty.
                    val editText = EditText(activity)
                    editText.id = idEdt++
                    editText.layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    editText.setPadding(
                        resources.getDimension(R.dimen._10sdp).toInt(),
                        resources.getDimension(R.dimen._10sdp).toInt(),
                        resources.getDimension(R.dimen._10sdp).toInt(),
                        resources.getDimension(R.dimen._10sdp).toInt()
                    )
                    (editText.layoutParams as LinearLayout.LayoutParams).setMargins(
                        resources.getDimension(R.dimen._10sdp).toInt(),
                        resources.getDimension(R.dimen._7sdp).toInt(),
                        resources.getDimension(R.dimen._10sdp).toInt(),
                        0
                    )
                    editText.textSize = resources.getDimension(R.dimen._4sdp)
                    editText.hint = item.name
                    // White text with light grey hint, set directly rather than from a theme.
                    editText.setTextColor(Color.parseColor("#FFFFFF"))
                    editText.setHintTextColor(Color.parseColor("#bfbfbf"))
                    editText.setBackgroundResource(R.drawable.custom_reg_edittext)

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val gothamBook = resources.getFont(R.font.gotham_book)
                        editText.typeface = gothamBook
                    } else {
                        editText.typeface = activity?.let { ResourcesCompat.getFont(it, R.font.gotham_book) }
                    }
                    requireView().findViewById<LinearLayout>(R.id.cat_items).addView(editText)
                }
            }
        }

    }

    /**
     * Turns the loading overlay into a retry state: the progress bar is hidden, the retry image is
     * shown and the text reads Retry. loading_view itself stays visible, so the form stays covered
     * until a retry succeeds.
     */
    private fun showError(msg: String, catId: Int) {
        toaster.show(msg)
        requireView().findViewById<ProgressBar>(R.id.progress_load).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.retry_button).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.loading_text).text = "Retry"
        // Each failure replaces this listener, so only the latest catId is retried.
        requireView().findViewById<ImageView>(R.id.retry_button).setOnClickListener {
            // Puts the overlay back into its loading look before the new request starts.
            requireView().findViewById<ProgressBar>(R.id.progress_load).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.retry_button).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.loading_text).text = "Loading.."
            // Retry reloads the category whose request failed, as mapped in onViewCreated, and
            // always with community 0.
            getCatItemToAdd(catId)
        }
    }


    /**
     * Starts three independent requests: type 2 fills cities, 0 fills countries and 1 fills
     * states, as the callbacks below bind them. Each success replaces its list, loads the names
     * into its spinner, installs a listener that updates the matching selected*ID field and moves
     * the selection to index 0. A failure only shows a toast and leaves that list as it was.
     */
    fun callLocationsApi() {

        var disposable: Disposable =
            placeAdViewModel.callLocationsApi(2).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                    {
                        if (it.error == null) {
                            val itemArr: MutableList<String> = mutableListOf()
                            cityItemArr = arrayListOf()
                            cityItemArr.addAll(it.location?.locations as ArrayList<LocationsItem>)
                            for (item in cityItemArr) {
                                val value = item?.name
                                if (value != null) {
                                    itemArr.add(value)
                                }
                            }
                            // Spinner labels come from the list just built, in the same order.
                            requireView().findViewById<MaterialSpinner>(R.id.city_spinner).setItems(itemArr)

                            requireView().findViewById<MaterialSpinner>(R.id.city_spinner).setOnItemSelectedListener(
                                MaterialSpinner.OnItemSelectedListener<Any> { view, position, id, item ->
                                    selectedCityID = cityItemArr[position].id?.toInt()!!
                                })
                            // Starts on the first entry, which is what publish reads if the user
                            // never changes it.
                            requireView().findViewById<MaterialSpinner>(R.id.city_spinner)
                                .selectedIndex =
                                0
                        } else {
                            toaster.show(it.message)
                        }
                    },
                    {
                        Log.w("TAG", it)
                        toaster.show(it.localizedMessage)
                    }
                )
        subscribe(disposable)

        // Countries, handled the same way as cities above.
        disposable =
            placeAdViewModel.callLocationsApi(0).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                    {
                        if (it.error == null) {
                            val itemArr: MutableList<String> = mutableListOf()
                            countryItemArr = arrayListOf()
                            countryItemArr.addAll(it.location?.locations as ArrayList<LocationsItem>)
                            for (item in countryItemArr) {
                                val value = item?.name
                                if (value != null) {
                                    itemArr.add(value)
                                }
                            }

                            requireView().findViewById<MaterialSpinner>(R.id.country_spinner).setItems(itemArr)

                            requireView().findViewById<MaterialSpinner>(R.id.country_spinner).setOnItemSelectedListener(
                                MaterialSpinner.OnItemSelectedListener<Any> { view, position, id, item ->
                                    selectedCountryID = countryItemArr[position].id?.toInt()!!
                                })
                            requireView().findViewById<MaterialSpinner>(R.id.country_spinner).selectedIndex =
                                0

                        } else {
                            toaster.show(it.message)
                        }
                    },
                    {
                        Log.w("TAG", it)
                        toaster.show(it.localizedMessage)
                    }
                )
        subscribe(disposable)

        // States, handled the same way as cities above.
        disposable =
            placeAdViewModel.callLocationsApi(1).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                    {
                        if (it.error == null) {
                            val itemArr: MutableList<String> = mutableListOf()
                            stateItemArr = arrayListOf()
                            stateItemArr.addAll(it.location?.locations as ArrayList<LocationsItem>)
                            for (item in stateItemArr) {
                                val value = item?.name
                                if (value != null) {
                                    itemArr.add(value)
                                }
                            }
                            requireView().findViewById<MaterialSpinner>(R.id.state_spinner_ad).setItems(itemArr)
                            requireView().findViewById<MaterialSpinner>(R.id.state_spinner_ad).setOnItemSelectedListener(
                                MaterialSpinner.OnItemSelectedListener<Any> { view, position, id, item ->
                                    selectedStateID = stateItemArr[position].id?.toInt()!!
                                })
                            requireView().findViewById<MaterialSpinner>(R.id.state_spinner_ad).selectedIndex =
                                0
                        } else {
                            toaster.show(it.message)
                        }
                    },
                    {
                        Log.w("TAG", it)
                        toaster.show(it.localizedMessage)
                    }
                )

        subscribe(disposable)
    }

    /**
     * Acts only on RESULT_OK results of the two requests from upload_image, 200 for gallery and 0
     * for camera. Both paths show the image, scale it to at most 400 px on its longer side and
     * pass it to saveAsJpegAndUpload.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, imageReturnedIntent: Intent?) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent)
        if (resultCode == RESULT_OK) {
            if (requestCode == 200) {
                // The !! assumes a successful gallery result always comes with an intent.
                val uri = imageReturnedIntent!!.data
                if (uri != null) {
                    getPathFromURI(uri)
                    requireView().findViewById<ImageView>(R.id.the_img).setImageURI(uri)
                    val imageStream =
                        uri.let {
                            activity?.contentResolver?.openInputStream(
                                it
                            )
                        }
                    // use closes the stream once decoding is done.
                    val bitmap = imageStream.use { BitmapFactory.decodeStream(it) }
                    saveAsJpegAndUpload(getResizedBitmap(bitmap, 400))
                }

            } else if (requestCode == 0) {

                val uri = imageReturnedIntent!!.data

                val bitmap: Bitmap
                // With no Uri, the bitmap is taken from the extras entry "data"; with a Uri, the
                // full image is loaded through MediaStore.
                if (imageReturnedIntent.data == null) {
                    bitmap = imageReturnedIntent.extras?.get("data") as Bitmap
                } else {
                    bitmap = MediaStore.Images.Media.getBitmap(
                        activity?.contentResolver,
                        imageReturnedIntent.data
                    )
                }

                val baos = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 0, baos)
                baos.toByteArray()
                // Shows the unscaled bitmap; only the scaled copy is uploaded.
                requireView().findViewById<ImageView>(R.id.the_img).setImageBitmap(bitmap)
                saveAsJpegAndUpload(getResizedBitmap(bitmap, 400))


            }
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 70 into one fixed file in the cache directory,
     * replacing its previous contents, then uploads that file. A null bitmap produces an empty
     * file, which is still uploaded.
     */
    @Throws(IOException::class)
    private fun saveAsJpegAndUpload(finalBitmap: Bitmap?) {

        val file = File(context?.cacheDir, "Binjos")
        // createNewFile returns false if the file already exists; the FileOutputStream below
        // truncates it in either case.
        file.createNewFile()
        val bos = ByteArrayOutputStream()
        finalBitmap?.compress(Bitmap.CompressFormat.JPEG, 70, bos)
        val bitmapdata = bos.toByteArray()

        val fos = FileOutputStream(file)
        fos.write(bitmapdata)
        fos.flush()
        fos.close()


        callImageUploadApi(file)
    }

    /**
     * Uploads f under the name BIN_ plus the current milliseconds. On success, imageName takes the
     * filename from the response, which is what publish later sends.
     */
    private fun callImageUploadApi(f: File) {
        val fname = "BIN_" + System.currentTimeMillis()

        val disposable: Disposable =
            placeAdViewModel.imageUpload(f, fname).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        if (it.error == null) {
                            Timber.e(fname)
                            // A null filename becomes the text "null" through toString.
                            imageName = it.img?.filename.toString()
                        } else {
                            toaster.show(it.message)
                        }
                    },
                    {
                        Log.w("TAG", it)
                        toaster.show(it.localizedMessage)
                    }
                )
        subscribe(disposable)

    }


    /**
     * Scales the image so its longer side equals maxSize, keeps the aspect ratio and rounds the
     * other side down. Example: 1200x800 with 400 gives ratio 1.5, width 400 and height 266;
     * 800x1200 gives height 400 and width 266. Square images take the else branch and become
     * 400x400, and images smaller than maxSize are scaled up.
     */
    fun getResizedBitmap(image: Bitmap, maxSize: Int): Bitmap {
        var width = image.width
        var height = image.height

        val bitmapRatio = width.toFloat() / height.toFloat()
        if (bitmapRatio > 1) {
            width = maxSize
            height = (width / bitmapRatio).toInt()
        } else {
            height = maxSize
            width = (height * bitmapRatio).toInt()
        }
        return Bitmap.createScaledBitmap(image, width, height, true)
    }

    /**
     * Returns the DATA column of the first row, or null if the query returns no rows or no such
     * column. A null cursor from the resolver throws at the !! assertion.
     */
    fun getPathFromURI(contentUri: Uri): String? {
        var path: String? = null
        val proj =
            arrayOf(MediaStore.Images.Media.DATA)
        val cursor: Cursor = activity!!.contentResolver.query(contentUri, proj, "", null, "")!!
        if (cursor.moveToFirst()) {
            val column_index =
                cursor.getColumnIndex(MediaStore.Images.Media.DATA)
            if (column_index != -1) path = cursor.getString(column_index)
        }
        cursor.close()
        return path
    }

}
