/*
 * Binds a list of RecentItem records into rows of list_item_my_ad. Each row shows an English title
 * parsed from JSON, a price, a category path, a location path, a date and an image. The image
 * comes from a bundled drawable or from the uploads path. Each ViewHolder sets its click listener
 * when it is created. At click time, the listener looks up the item at the holder's current
 * position and passes it to onItemClick.
 */
package com.belsavio.app.ui.myads

import android.content.Context
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.belsavio.app.R
import com.belsavio.app.app.App
import com.belsavio.app.data.model.DataItem
import com.belsavio.app.data.model.recentad.RecentItem
import com.belsavio.app.utils.CommonUtils
import com.nostra13.universalimageloader.core.ImageLoader

import org.json.JSONException
import org.json.JSONObject

/**
 * The list is a val and is never replaced here, so showing new data needs a new adapter.
 */
class MyAdAdapter(val items: List<RecentItem>?, val context: Context?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


//    listener
    var onItemClick : ((RecentItem) -> Unit)? = null
    var onRemoveClick : ((DataItem) -> Unit)? = null
    var onAddClick : ((DataItem) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.list_item_my_ad, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        // A null list reports zero rows.
        return items?.size ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = with(holder) {
        bindView(itemView, position)
    }

    private fun bindView(itemView: View, position: Int) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {setFontForLowerVersion(itemView)}

        try {
            var title: String
            // The title is expected to be a JSON object keyed by language. For example,
            // {"en":"Car"} shows Car and {"ar":"x"} shows NA. Plain text such as Car, or a null
            // title that becomes the string "null", fails to parse and shows --.
            title = items?.get(position)?.title.toString()
            val obj = JSONObject(title)
            itemView.findViewById<TextView>(R.id.recent_ad_title).text = if (obj.has("en")) Html.fromHtml(obj.getString("en")) else "NA"
        } catch (e: JSONException) {
            itemView.findViewById<TextView>(R.id.recent_ad_title).text = "--"
        }

        itemView.findViewById<TextView>(R.id.recent_ad_price).text = "AED " + items?.get(position)?.price
        itemView.findViewById<TextView>(R.id.recent_ad_category).text = items?.get(position)?.parent_category + " > " + items?.get(position)?.category
        itemView.findViewById<TextView>(R.id.recent_ad_location).text = items?.get(position)?.state + " > " + items?.get(position)?.city
        // The update time is taken as epoch seconds and multiplied by 1000 to get milliseconds
        // before formatting. For example, 86400 becomes 86400000.
        itemView.findViewById<TextView>(R.id.recent_ad_time).text = CommonUtils.convertEpoch(items?.get(position)?.last_update_time?.toLong()?.times(1000), "MMM dd, yyyy")

        val price = items?.get(position)?.price
        // The price view is hidden only when a non-null price equals 0.0, such as 0 or 0.00. A
        // null price leaves it visible.
        itemView.findViewById<TextView>(R.id.recent_ad_price).visibility = if (price != null && price.toDouble() == 0.0) View.GONE else View.VISIBLE
        // A name containing "no-image" in any letter case, or none at all, uses a bundled drawable.
        if (items?.get(position)?.featured_img?.contains("no-image",true)?: true) {
            ImageLoader.getInstance().displayImage("drawable://${R.drawable.no_image}", itemView.findViewById<ImageView>(R.id.recent_ad_img), App.options)
        } else {
            // Any other image name is appended to the uploads base path and loaded with the shared
            // App.options.
            ImageLoader.getInstance().displayImage("https://cdn.example/uploads/images/" + items?.get(position)?.featured_img, itemView.findViewById<ImageView>(R.id.recent_ad_img) , App.options)
        }
    }

    private fun setFontForLowerVersion(itemView: View?) {
        val tfNormal = context?.let { ResourcesCompat.getFont(it, R.font.gotham_book) }
        val tfBold = context?.let { ResourcesCompat.getFont(it, R.font.gotham_bold) }
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                // The listener is copied to a local so the null check and the call use the same
                // value. If the list or the item at adapterPosition is null, the click throws
                // NullPointerException.
                val click = onItemClick
                if (click != null) {
                    click(this@MyAdAdapter.items?.get(adapterPosition)?: throw NullPointerException())
                }
            }
        }
    }

}
