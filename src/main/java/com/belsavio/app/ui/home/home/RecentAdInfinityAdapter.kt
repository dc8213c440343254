/*
 * Adapter for a RecyclerView that shows recent ads in a grid and grows page by page, with a
 * progress row at the end while the next page loads. The items list is shared, mutable state: add,
 * addAll, remove and clear change it and send the matching insert or remove notifications. The
 * loading row is a blank RecentItem appended by addLoadingFooter. While isLoadingAdded is set,
 * getItemViewType treats the last position as LOADING. Taps on ad rows reach callers through
 * onItemClick.
 */
package com.belsavio.app.ui.home.home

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
import com.belsavio.app.data.model.recentad.RecentItem
import com.belsavio.app.utils.CommonUtils
import com.nostra13.universalimageloader.core.ImageLoader
import org.json.JSONException
import org.json.JSONObject

class RecentAdInfinityAdapter(val items: ArrayList<RecentItem>?, val context: Context?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var ITEM = 1

    var LOADING = 0
    /**
     * True from addLoadingFooter until removeLoadingFooter or clear. While it is set, the last
     * entry in items is the blank placeholder.
     */
    private var isLoadingAdded = false

    var onItemClick: ((RecentItem) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // getItemViewType only returns ITEM or LOADING. Any other viewType would leave this
        // unassigned, and the return would throw.
        lateinit var viewHolder: RecyclerView.ViewHolder
        if (viewType == ITEM) {
            viewHolder = getViewHolder(parent, inflater)
        } else if (viewType == LOADING) {
            val loadingView = inflater.inflate(R.layout.item_progress, parent, false)
            viewHolder = LoadingVH(loadingView)
        }
        return viewHolder
    }

    private fun getViewHolder(parent: ViewGroup, inflater: LayoutInflater): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.grid_item_recent_ad, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    override fun getItemViewType(position: Int): Int {
        // With 5 entries and the footer added, position 4 is LOADING and positions 0 to 3 are
        // ITEM. items must be non-null here.
        return if (position == items?.size!! - 1 && isLoadingAdded)
            LOADING
        else ITEM
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
        items?.get(pos)
        val itemType = getItemViewType(pos)
        // Only ad rows are bound. The progress row keeps its inflated layout unchanged.
        if (itemType == ITEM) {
            val v: View = (holder as ViewHolder).itemView
            bindView(v, pos)
        }
    }

    private fun bindView(v: View, pos: Int) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setFontForLowerVersion(v)
        }
        try {
            // title holds a JSON object keyed by language. The "en" value is rendered as HTML, a
            // missing "en" shows "NA", and text that is not valid JSON shows "--".
            val jsonObject = JSONObject(items?.get(pos)?.title.toString())
            v.findViewById<TextView>(R.id.recent_ad_title).text = if (jsonObject.has("en")) Html.fromHtml(jsonObject.getString("en")) else "NA"

        } catch (e: JSONException) {
            v.findViewById<TextView>(R.id.recent_ad_title).text = "--"
        }

        v.findViewById<TextView>(R.id.recent_ad_price).text = "AED " + items?.get(pos)?.price
        v.findViewById<TextView>(R.id.recent_ad_category).text = items?.get(pos)?.parent_category + " > " + items?.get(pos)?.category
        v.findViewById<TextView>(R.id.recent_ad_location).text = items?.get(pos)?.state + " > " + items?.get(pos)?.city
        // last_update_time is in seconds and becomes milliseconds before formatting, so 1700000000
        // becomes 1700000000000.
        v.findViewById<TextView>(R.id.recent_ad_time).text = CommonUtils.convertEpoch(items?.get(pos)?.last_update_time?.toLong()?.times(1000), "MMM dd, yyyy")

        val price = items?.get(pos)?.price
        // The price is hidden only when it converts to zero. A null price still shows.
        if (price == null || price.toDouble() != 0.0) {
            v.findViewById<TextView>(R.id.recent_ad_price).visibility = View.VISIBLE
        } else {
            v.findViewById<TextView>(R.id.recent_ad_price).visibility = View.GONE
        }
        println(pos)
        // The placeholder drawable is used when featured_img is null or contains "no-image" in any
        // letter case. Otherwise the file name is appended to the upload path.
        if (items?.get(pos)?.featured_img?.contains("no-image", true) ?: true)
            ImageLoader.getInstance().displayImage("drawable://" + R.drawable.no_image, v.findViewById<ImageView>(R.id.recent_ad_img), App.options)
        else
            ImageLoader.getInstance().displayImage("https://ads.example/uploads/images/" + items?.get(pos)?.featured_img, v.findViewById<ImageView>(R.id.recent_ad_img), App.options)

    }

    fun add(item: RecentItem) {
        items?.add(item)
        notifyItemInserted(items?.size!! - 1)
    }

    fun addAll(newItems: ArrayList<RecentItem>?) {
        // Null entries are skipped. Each item is added separately and sends its own insertion
        // notice.
        newItems?.forEach { item ->
            item?.let { add(it) }
        }
    }

    fun remove(item: RecentItem) {
        val position = items?.indexOf(item)
        // indexOf gives -1 when the item is absent, so nothing happens in that case. Only the
        // first equal entry is removed.
        if (position!! > -1) {
            items?.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    fun clear() {
        // Resets the flag first, then removes index 0 one item at a time until the list is empty.
        isLoadingAdded = false
        while (itemCount > 0) {
            getItem(0)?.let { remove(it) }
        }
    }

    fun isEmpty(): Boolean {
        return itemCount == 0
    }


    fun addLoadingFooter() {
        isLoadingAdded = true
        // Call removeLoadingFooter before adding the next page. Otherwise the newest ad becomes
        // the last entry, is treated as the loading row, and the blank placeholder is bound as an
        // ad.
        add(RecentItem())
    }

    fun removeLoadingFooter() {
        isLoadingAdded = false

        // Removes whatever is last, on the assumption that it is the footer. On an empty list the
        // position is -1 and getItem throws.
        val position = items?.size!! - 1
        val item = getItem(position)

        if (item != null) {
            items?.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    fun getItem(position: Int): RecentItem? {
        return items?.get(position)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                // adapterPosition maps the tapped view to its current index in items.
                onItemClick?.invoke(items?.get(adapterPosition) ?: throw NullPointerException())
            }
        }
    }

    private fun setFontForLowerVersion(v: View) {
        context?.let { ResourcesCompat.getFont(it, R.font.gotham_book) }
        context?.let { ResourcesCompat.getFont(it, R.font.gotham_bold) }
    }

    /**
     * Holds the progress row and needs no binding.
     */
    protected inner class LoadingVH(itemView: View) : RecyclerView.ViewHolder(itemView)
}
