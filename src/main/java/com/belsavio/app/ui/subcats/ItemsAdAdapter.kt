/*
 * Binds a nullable list of recent ads into grid cells and reports taps through onItemClick. Each
 * bind reads the ad at the given position, parses its title as JSON, and formats the price,
 * category path, location and update date. It hides a zero price and loads either a bundled
 * placeholder or a remote image with App.options. The ViewHolder reads adapterPosition when the
 * click happens, so it reports whichever item is bound at that moment.
 */
package com.belsavio.app.ui.subcats

import android.annotation.SuppressLint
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
import org.json.JSONObject

class ItemsAdAdapter(
        val items: List<RecentItem?>?,
        val context: Context?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Invoked with the tapped ad. While it is null, taps do nothing.
     */
    var onItemClick: ((RecentItem)-> Unit)? = null
    var onAddClick: ((DataItem)-> Unit)? = null
    var onRemoveClick: ((DataItem)-> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val v = LayoutInflater.from(context)
                .inflate(R.layout.grid_item_recent_ad, parent, false)

        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        // Requires a non-null list. A null list throws NullPointerException here.
        return items?.size!!
    }

    @SuppressLint("DefaultLocale")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
        bindView(holder.itemView, pos)
    }

    @SuppressLint("SetTextI18n")
    private fun bindView(itemView: View, pos: Int) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setFontForLowerVersion(itemView)
        }

        // The title is a JSON object keyed by language code
        val jsonObject = JSONObject(items?.get(pos)?.title.toString())
        itemView.recent_ad_title.text = if (jsonObject.has("en")) {
            Html.fromHtml(jsonObject.getString("en"))
        } else {
            "NA"
        }

        itemView.recent_ad_price.text = "AED ${items?.get(pos)?.price}"
        itemView.recent_ad_category.text = "${items?.get(pos)?.parent_category} > ${items?.get(pos)?.category}"
        itemView.recent_ad_location.text = "${items?.get(pos)?.state} > ${items?.get(pos)?.city}"
        // last_update_time holds seconds, and times(1000) turns it into milliseconds for
        // convertEpoch. A null time stays null through the chain.
        itemView.recent_ad_time.text = CommonUtils.convertEpoch(
                items?.get(pos)?.last_update_time?.toLong()?.times(1000),
                "MMM dd, yyyy")
        // Prices such as "0" and "0.00" parse to 0.0 and hide the price. A null price compares
        // unequal and stays visible. A non-numeric price throws NumberFormatException.
        itemView.recent_ad_price.visibility = if (items?.get(pos)?.price?.toDouble() == 0.0) {
            View.GONE
        } else {
            View.VISIBLE
        }

        // A featured_img containing "no-image", in any letter case, or none at all shows a bundled
        // drawable instead of a network fetch.
        if (items?.get(pos)?.featured_img?.contains("no-image", true) ?: true) {
            ImageLoader.getInstance().displayImage(
                    "drawable://${R.drawable.no_image}",
                    itemView.recent_ad_img
                    , App.options
            )
        } else {

            // The stored file name is appended to the fixed uploads path.
            ImageLoader.getInstance().displayImage(
                    "https://images.example/uploads/images/" + items?.get(pos)?.featured_img,
                    itemView.recent_ad_img
                    , App.options
            )
        }
    }

    private fun setFontForLowerVersion(itemView: View?) {

        context?.let { ResourcesCompat.getFont(it, R.font.gotham_book) }
        context?.let { ResourcesCompat.getFont(it, R.font.gotham_bold) }
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        init {

            itemView.setOnClickListener {
                // adapterPosition is read at click time, not bind time. The !! throws if that
                // entry is null.
                onItemClick?.invoke(items?.get(adapterPosition)!!)
            }
        }
    }
}
