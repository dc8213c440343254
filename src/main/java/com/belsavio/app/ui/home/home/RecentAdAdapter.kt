/*
 * Fills a grid of recent ads with each ad's title, price, category path, location, update date and
 * image. The RecyclerView inflates a cell in onCreateViewHolder, whose ViewHolder attaches the
 * click handler, then onBindViewHolder passes the cell and position to bindView to fill it. Taps
 * report the item through onItemClick.
 */
package com.belsavio.app.ui.home.home

import android.content.Context
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.belsavio.app.R
import com.belsavio.app.app.App
import com.belsavio.app.data.model.DataItem
import com.belsavio.app.data.model.recentad.RecentItem
import com.belsavio.app.utils.CommonUtils
import com.nostra13.universalimageloader.core.ImageLoader
import kotlinx.android.synthetic.main.grid_item_recent_ad.view.*
import org.json.JSONException
import org.json.JSONObject

class RecentAdAdapter(val items: List<RecentItem?>?, val context: Context?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Set by the host; a null value makes taps do nothing.
     */
    var onItemClick: ((RecentItem) -> Unit)? = null
    var onAddClick: ((DataItem) -> Unit)? = null
    var onRemoveClick: ((DataItem) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.grid_item_recent_ad, parent, false))
    }

    override fun getItemCount(): Int {
        // Expects a non-null items list.
        return items?.size!!
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
        bindView(holder.itemView,pos)

    }

    private fun bindView(itemView: View, pos: Int) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setFontForLowerVersion(itemView)
        }
        try {
            // The title is a JSON object of localized strings, so {"en":"Car"} shows "Car". A
            // missing "en" key shows "NA", and unparsable text shows "--".
            val localName: JSONObject = JSONObject(items?.get(pos)?.title.toString())
            itemView.recent_ad_title.text = if(localName.has("en")) Html.fromHtml(localName.getString("en")) else "NA"
        } catch (e: JSONException) {
            itemView.recent_ad_title.text = "--"
        }
        itemView.recent_ad_price.text = "AED ${items?.get(pos)?.price}"
        itemView.recent_ad_category.text = "${items?.get(pos)?.parent_category} > ${items?.get(pos)?.category}"
        itemView.recent_ad_location.text = "${items?.get(pos)?.state} > ${items?.get(pos)?.city}"
        // last_update_time is in seconds, so it is multiplied by 1000 to get milliseconds before
        // formatting.
        itemView.recent_ad_time.text = CommonUtils.convertEpoch(items?.get(pos)?.last_update_time?.toLong()?.times(1000),"MMM dd, yyyy")

        // Visibility is set in both branches because recycled cells keep the previous ad's state.
        if (items?.get(pos)?.price?.toDouble()==0.0){
            itemView.recent_ad_price.visibility = View.GONE
        }else{
            itemView.recent_ad_price.visibility = View.VISIBLE
        }

        // A null image name or one containing "no-image" in any case shows the bundled
        // placeholder.
        if (items?.get(pos)?.featured_img?.contains("no-image",true) ?: true){
            ImageLoader.getInstance().displayImage("drawable://${R.drawable.no_image}", itemView.recent_ad_img, App.options)
        }else{
            ImageLoader.getInstance().displayImage("https://cdn.example/uploads/images/${items!![pos]?.featured_img}", itemView.recent_ad_img, App.options)
        }

    }

    // Loads the fonts on devices below Android O; the results are not applied to any view.
    private fun setFontForLowerVersion(itemView: View) {
        val gothamBook = context?.let { ResourcesCompat.getFont(it,R.font.gotham_book) }
        val gothamBold = context?.let { ResourcesCompat.getFont(it,R.font.gotham_bold) }
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            itemView.setOnClickListener {
                // adapterPosition is read at tap time, so it reflects the cell's current position.
                onItemClick?.invoke(items?.get(adapterPosition)!!)
            }
        }
    }
}
