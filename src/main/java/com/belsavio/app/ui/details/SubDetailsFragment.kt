/*
 * Displays one classified ad loaded by its post id. onCreate reads POST_ID from the intent and
 * calls callDetailsApi, which fetches the detail on an IO thread and delivers it on the main
 * thread. updateUi then fills the text views, lays out the meta entries in rows and builds an
 * auto-scrolling image pager. userID, titlePost, uniqueID and phoneNumber stay empty until
 * updateUi runs, and the button handlers read them later. On failure, showError turns the loading
 * view into a retry control that repeats the same request.
 */
package com.belsavio.app.ui.details

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.viewpager.widget.PagerAdapter
import com.belsavio.app.R
import com.belsavio.app.app.App
import com.belsavio.app.base.BaseActivity
import com.belsavio.app.data.model.detail.Detail
import com.belsavio.app.libs.autoscrollviewpager.AutoScrollViewPager
import com.belsavio.app.utils.CommonUtils
import com.nostra13.universalimageloader.core.ImageLoader
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.json.JSONArray
import org.json.JSONObject

class SubDetailsFragment : BaseActivity() {
    val subCatsViewModel = App.injectSubCatsViewModel()
    /**
     * Image URLs for the pager, filled by updateUi with the featured image first and then each
     * gallery entry; the adapter reads it by position.
     */
    var imageArr = arrayListOf<String>()
    /**
     * Set from the record's unique_id in updateUi and used by onMailSend to build the ad link.
     */
    var uniqueID = ""
    /**
     * Dialed by the call button; before updateUi runs it is empty, so the dialer opens with no
     * number.
     */
    var phoneNumber:String = ""
    /**
     * Set at the start of callDetailsApi from the requested id; a null id becomes the text "null".
     * It is passed to ApplyJobDialogFragment.
     */
    var postID = ""
    var userID = ""
    var titlePost = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_sub_detail)
        findViewById<Toolbar>(R.id.toolbar).navigationIcon =
            resources.getDrawable(R.drawable.ic_back_arrow_circle)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }
        // Bundle.getInt returns 0 when the key is missing; the value is null only when the intent
        // has no extras at all.
        val postId = intent.extras?.getInt("POST_ID")
        callDetailsApi(postId)
        findViewById<Button>(R.id.mail_button).setOnClickListener {
            // The mail and apply buttons both require a logged-in user and show the same toast
            // otherwise; the call button has no such check.
            if (!subCatsViewModel.isLoggedIn()) {
                toaster.show("Need to login for apply job")
                return@setOnClickListener
            }
            val ft = supportFragmentManager.beginTransaction()
            val dialog = CustomDialogFragment.newInstance("pass content here")
            dialog.show(ft, "dialog")
        }
        findViewById<Button>(R.id.apply_job_button).setOnClickListener {
            if (!subCatsViewModel.isLoggedIn()) {
                toaster.show("Need to login for apply job")
                return@setOnClickListener
            }
            val ft = supportFragmentManager.beginTransaction()
            // postID, userID and titlePost come from the loaded detail, so this dialog gets real
            // values only after a successful load.
            val dialogFragment = ApplyJobDialogFragment.newInstance(postID, userID, titlePost)
            dialogFragment.show(ft, "dialog")
        }
        findViewById<Button>(R.id.call_button).setOnClickListener {
            val phone = phoneNumber
            // ACTION_DIAL only opens the dialer with the number filled in; the user still has to
            // place the call.
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))
            startActivity(intent)
        }
    }

    private fun callSendMailApi(username:String, userEmail:String, userPhone:String, comments:String, url:String) {

        // The dialog cannot be cancelled, so the user waits until the request returns.
        val pd = ProgressDialog(this)
        pd.setMessage("Sending Mail")
        pd.setCancelable(false)
        pd.show()
        // The mail subject is the ad title as it is currently shown on screen, not a stored field.
        val dis = subCatsViewModel
            .callSendMailApi(username, userEmail,userPhone, comments,url, findViewById<TextView>(R.id.recent_ad_title).text.toString())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ data ->
                pd.dismiss()
                // A null error marks success; otherwise the server's message is shown to the user.
                if (data.error == null) {
                    toaster.show("Mail Send Successfully")
                } else {
                    toaster.show(data.message)
                }
            }, { e ->
                Log.w("TAG", e)
                toaster.show(e.localizedMessage)
            })
        subscribe(dis)
    }

    fun onMailSend(userName: String, userEmail: String, userPhone: String, comments: String) {
        // The link uses uniqueID, so it names the ad only if updateUi has already run.
        callSendMailApi(userName, userEmail, userPhone, comments,"https://classifieds.example/en/ads/$uniqueID")
    }

    private fun callDetailsApi(postId: Int?) {
        postID = postId.toString()
        // Shown for every request, including retries; only a successful response hides it again.
        findViewById<RelativeLayout>(R.id.loading_view).visibility = View.VISIBLE
        val dis =
            subCatsViewModel.callDetailApi(postId!!)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ data ->
                    if (data.error == null) {
                        findViewById<RelativeLayout>(R.id.loading_view).visibility = View.GONE
                        updateUi(data.detail)
                        // catcatid is compared as the string "5". Ads in that category get only
                        // the apply button; all other ads get the mail and call buttons.
                        if (data.detail?.record?.catcatid == "5") {
                            findViewById<Button>(R.id.apply_job_button).visibility = View.VISIBLE
                            findViewById<Button>(R.id.mail_button).visibility = View.GONE
                            findViewById<Button>(R.id.call_button).visibility = View.GONE
                        } else {
                            findViewById<Button>(R.id.mail_button).visibility = View.VISIBLE
                            findViewById<Button>(R.id.call_button).visibility = View.VISIBLE
                            findViewById<Button>(R.id.apply_job_button).visibility = View.GONE
                        }
                    } else {
                        toaster.show(data.message)
                        // showError keeps the loading view visible but switches it into its retry
                        // state.
                        showError(data.message)
                    }
                }, { e ->
                    Log.w("TAG", e)
                    toaster.show(e.localizedMessage)
                    showError(e.localizedMessage)
                })
        subscribe(dis)
    }

     private fun updateUi(detail: Detail?) {
         userID = detail?.user?.id.toString()
         // The title is a JSON object keyed by language, and only the "en" entry is read. If that
         // key is absent, the title shown and titlePost both become "NA".
         val titleObj = JSONObject(detail?.record?.title.toString())
         uniqueID = detail?.record?.unique_id.toString()
         phoneNumber = detail?.record?.phone_no.toString()
         titlePost =  if(titleObj.has("en")) Html.fromHtml(titleObj.getString("en")).toString() else "NA"
         findViewById<TextView>(R.id.recent_ad_title).text = if(titleObj.has("en")) Html.fromHtml(titleObj.getString("en")) else "NA"
         findViewById<TextView>(R.id.recent_ad_price).text = "AED ${detail?.record?.price}"
         findViewById<TextView>(R.id.recent_ad_category).text =
             "${detail?.record?.parent_category} > ${detail?.record?.category}"
         findViewById<TextView>(R.id.recent_ad_location).text =
             "${detail?.record?.state} > ${detail?.record?.city}"
         // last_update_time is in seconds and is scaled to milliseconds for convertEpoch; for
         // example, 1600000000 becomes 1600000000000.
         val timeStamp = detail?.record?.last_update_time?.toLong()?.times(1000)
         findViewById<TextView>(R.id.recent_ad_time).text =
             CommonUtils.convertEpoch(timeStamp, "MMM dd, yyyy")
         // Any price that parses to zero, such as "0" or "0.00", hides the price view. A null
         // price makes the comparison false, so the view stays visible.
         if (detail?.record?.price?.toDouble() == 0.0) {
             findViewById<TextView>(R.id.recent_ad_price).visibility = View.GONE
         } else {
             findViewById<TextView>(R.id.recent_ad_price).visibility = View.VISIBLE
         }

         findViewById<TextView>(R.id.user_name).text = "${detail?.user?.first_name} ${detail?.user?.last_name}"
         // The CV section applies only when the parent category name contains "Jobs Wanted".
         if (detail!!.record!!.parent_category!!.contains("Jobs Wanted")){
             var found = false
             // Every meta entry is checked, so if several have the key attach_your_cv, the last
             // one's value ends up in cv_text.
             detail.user_meta?.forEach { userMeta ->
                 if(userMeta?.key.equals("attach_your_cv")){
                     found = true
                     findViewById<TextView>(R.id.cv_text).text = userMeta?.value
                 }
             }
             // The click listener is attached whether or not a CV was found. The link is built
             // from whatever text cv_text holds at the moment of the click.
             findViewById<LinearLayout>(R.id.cv_layout).setOnClickListener {
                 val uri = Uri.parse("https://classifieds.example/uploads/cv/${findViewById<TextView>(R.id.cv_text).text}")
                 val intent = Intent(Intent.ACTION_VIEW, uri)
                 startActivity(intent)
             }
             if(found){
                 findViewById<LinearLayout>(R.id.cv_layout).visibility = View.VISIBLE
             }
         }

         // The description uses the same language-keyed JSON form as the title and falls back to
         // "NA" when there is no "en" entry.
         val descriptionObj = JSONObject(detail.record?.description.toString())
         findViewById<TextView>(R.id.desc).text =
             if (descriptionObj.has("en")) Html.fromHtml(descriptionObj.getString("en")) else "NA"
         val metaSize = detail.meta!!.size
         // Meta entries are laid out two per row
         for (i in 0 until metaSize) {
             // A row is started only at even indexes. With five entries, rows start at 0, 2 and 4,
             // giving the pairs (0,1) and (2,3) and a lone entry 4.
             if (i % 2 == 0) {
                 val rowLayout = LinearLayout(applicationContext)
                 rowLayout.orientation = LinearLayout.HORIZONTAL
                 val params =  LinearLayout.LayoutParams(
                     LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                 // The 25 is in raw pixels, not dp, because setMargins takes pixel values.
                 params.setMargins(0, 25, 0, 0)
                 rowLayout.layoutParams = params
                 val firstCell = TextView(applicationContext)
                 // A width of 0 with weight 1 lets the cells share the row width equally. A lone
                 // last cell takes the whole row.
                 val firstCellParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                 firstCellParams.weight = 1f
                 firstCell.setLineSpacing(1f,1.5f)
                 firstCell.layoutParams = firstCellParams
                 firstCell.text = Html.fromHtml("<b>"+detail.meta[i]?.key+"</b><br/>"+detail.meta[i]?.value_name)
                 // Resources.getFont exists only from API 26, so older devices load the font
                 // through ResourcesCompat.
                 if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                     firstCell.typeface = if (applicationContext != null) ResourcesCompat.getFont(applicationContext, R.font.gotham_book) else null
                 } else {
                     firstCell.typeface = resources.getFont(R.font.gotham_book)
                 }
                 firstCell.setTextColor(Color.parseColor("#000000"))
                 rowLayout.addView(firstCell)

                 // This guard keeps an odd-sized list from reading past its last index when
                 // building the second cell.
                 if (i+1 < detail.meta.size) {
                     val secondCell = TextView(applicationContext)
                     val secondCellParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                     secondCellParams.weight = 1f
                     secondCell.layoutParams = secondCellParams
                     secondCell.setTextColor(Color.parseColor("#000000"))
                     secondCell.setLineSpacing(1f,1.5f)
                     secondCell.text = Html.fromHtml("<b>"+detail.meta[i+1]?.key+"</b><br/>"+detail.meta[i+1]?.value_name)
                     if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                         secondCell.typeface = if (applicationContext != null) ResourcesCompat.getFont(applicationContext, R.font.gotham_book) else null
                     } else {
                         secondCell.typeface = resources.getFont(R.font.gotham_book)
                     }
                     rowLayout.addView(secondCell)
                 }
                 // Rows are appended to detail_params_layout, and nothing in this class clears it
                 // first.
                 findViewById<LinearLayout>(R.id.detail_params_layout).addView(rowLayout)
             }
         }
         // gallery is a JSON array string. With gallery ["a.jpg","b.jpg"], imageArr gets the
         // featured image URL followed by two gallery URLs, three in total.
         if (detail.record?.gallery != null && JSONArray(detail.record?.gallery).length() > 0) {
             imageArr.add("https://classifieds.example/uploads/images/${detail.record?.featured_img}")
             for (i in 0 until JSONArray(detail.record?.gallery).length()) {
                 imageArr.add("https://classifieds.example/uploads/gallery/${JSONArray(detail.record?.gallery).get(i)}")
             }
         } else {
             // Without a non-empty gallery, the pager shows the featured image alone.
             imageArr.add("https://classifieds.example/uploads/images/${detail.record?.featured_img}")
         }
         findViewById<AutoScrollViewPager>(R.id.scroll_pager).adapter =
             object : PagerAdapter() {
                 override fun getCount(): Int = imageArr.size

                 override fun instantiateItem(collection: ViewGroup, position: Int): Any {
                     val iv = ImageView(collection.context).apply {
                         scaleType = ImageView.ScaleType.CENTER_CROP
                     }
                    // A URL containing "no-image", in any letter case, is shown as the bundled
                    // no_image drawable instead of being loaded from the network.
                    if(imageArr[position].contains("no-image",true)){
                         ImageLoader.getInstance().displayImage("drawable://" + R.drawable.no_image, iv,App.options)
                    }else{
                        ImageLoader.getInstance().displayImage(imageArr[position], iv,App.options)
                    }
                     collection.addView(iv)
                     return iv
                 }

                 override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                     // instantiateItem returns the ImageView itself, so the object received here
                     // is that view and can be removed directly.
                     container.removeView(obj as View)
                 }

                 // Identity comparison works because the key object and the page view are the same
                 // instance.
                 override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

             }
     }

    /**
     * The error is toasted here, and callDetailsApi also toasts before calling this method, so the
     * same message can appear twice.
     */
    private fun showError(message: String) {
        toaster.show(message)
        findViewById<ProgressBar>(R.id.progress_load).visibility = View.GONE
        findViewById<ImageView>(R.id.retry_button).visibility = View.VISIBLE
        findViewById<TextView>(R.id.loading_text).text =  "Retry"
        // Retry restores the loading look, reads POST_ID from the intent again and repeats the
        // request. A new listener replaces this one if the retry fails again.
        findViewById<ImageView>(R.id.retry_button).setOnClickListener {
            findViewById<ProgressBar>(R.id.progress_load).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.retry_button).visibility = View.GONE
            findViewById<TextView>(R.id.loading_text).text =  "Loading.."
            val postId = intent.extras?.getInt("POST_ID")
            callDetailsApi(postId)
        }
    }
}
