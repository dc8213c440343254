/*
 * Binds a nullable list of RecentItem ad records into a RecyclerView grid, one grid_item_recent_ad
 * view per row. onBindViewHolder passes the position to bindView, which looks the item up again
 * for each field and fills title, price, category path, location, date and image. Row taps go
 * through ViewHolder to onItemClick. onAddClick and onRemoveClick are only declared here.
 */
package com.belsavio.app.ui.search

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

class SearchAdAdapter(
    val items: List<RecentItem>?,
    val context: Context?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var onItemClick: ((RecentItem) -> Unit)? = null


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.grid_item_recent_ad, parent, false)
        return ViewHolder(view)
    }

    private fun setFontForLowerVersion(itemView: View) {
        context?.let { ResourcesCompat.getFont(it, R.font.gotham_book) }
        context?.let { ResourcesCompat.getFont(it, R.font.gotham_bold) }
    }

    override fun getItemCount(): Int {
        // A null list counts as zero rows, so bindView is never reached for it.
        return items?.size ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
        val itemView = holder.itemView
        bindView(itemView, pos)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            itemView.setOnClickListener {
                onItemClick?.let {
                    // adapterPosition is read when the tap happens, so the item passed matches the
                    // row's current position rather than the one it was bound at.
                    it(items?.get(adapterPosition)!!)
                }
            }
        }
    }

    var onAddClick: ((DataItem) -> Unit)? = null
    var onRemoveClick: ((DataItem) -> Unit)? = null

    private fun bindView(itemView: View, pos: Int) {

        // Runs only on devices below API 26 (Android O).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) setFontForLowerVersion(itemView)

        // The title is parsed as JSON text keyed by language; only the "en" entry is shown,
        // rendered as HTML, and a title without it shows "NA".
        val jsonObject = JSONObject(items?.get(pos)?.title.toString())
        itemView.recent_ad_title.text =
            if (jsonObject.has("en"))
                Html.fromHtml(jsonObject.getString("en"))
            else
                "NA"

        itemView.recent_ad_price.text = "AED ${items?.get(pos)?.price}"
        itemView.recent_ad_category.text = "${items?.get(pos)?.parent_category} > ${items?.get(pos)?.category}"
        itemView.recent_ad_location.text = "${items?.get(pos)?.state} > ${items?.get(pos)?.city}"

        // last_update_time is multiplied by 1000 before formatting, so 1600000000 becomes
        // 1600000000000, then it is shown as "MMM dd, yyyy".
        itemView.recent_ad_time.text = CommonUtils.convertEpoch(items?.get(pos)?.last_update_time?.toLong()?.times(
            1000
        ), "MMM dd, yyyy")
        // A price of exactly zero hides the price view. The else branch restores it because a
        // recycled view may still be GONE from an earlier item.
        if (items?.get(pos)?.price?.toDouble() == 0.0) {
            itemView.recent_ad_price.visibility = View.GONE
        } else {
            itemView.recent_ad_price.visibility = View.VISIBLE
        }

        // A null image name, or one containing "no-image" in any letter case, shows the bundled
        // drawable. Any other name is appended to the upload base path.
        if (items?.get(pos)?.featured_img?.contains("no-image",true) ?: true) {

            ImageLoader.getInstance().displayImage(
                "drawable://" + R.drawable.no_image_found,
                itemView.recent_ad_img, App.options
            )

        } else {

            ImageLoader.getInstance().displayImage(
                "https://cdn.example/uploads/images/" + items?.get(pos)?.featured_img,
                itemView.recent_ad_img, App.options
            )
        }
    }

}
