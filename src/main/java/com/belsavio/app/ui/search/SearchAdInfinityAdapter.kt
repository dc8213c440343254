/*
 * Backs a paginated ad grid in which each entry is either an ad card or a progress row. The
 * progress row is an empty RecentItem added by addLoadingFooter at the end of the same list. The
 * isLoadingAdded flag tells getItemViewType to draw that last entry as a footer. Callers should
 * call removeLoadingFooter before addAll, so that new ads are not placed after the placeholder.
 * Binding fills each card from the item's JSON title, price, category, location, timestamp and
 * image name.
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
import com.belsavio.app.data.model.recentad.RecentItem
import com.belsavio.app.utils.CommonUtils
import com.nostra13.universalimageloader.core.ImageLoader
import kotlinx.android.synthetic.main.grid_item_recent_ad.view.*
import org.json.JSONException
import org.json.JSONObject

class SearchAdInfinityAdapter(
    val items: ArrayList<RecentItem>?,
    val context: Context?
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * These are the view-type codes that getItemViewType returns and onCreateViewHolder matches.
     * They must stay distinct, or a footer would inflate as an ad card.
     */
    var ITEM = 1
    var LOADING = 0
    var onItemClick: ((RecentItem) -> Unit)? = null
    /**
     * This flag is true while the last list entry is the placeholder footer.
     */
    private var isLoadingAdded = false

    /**
     * Only the two view-type codes may arrive here. With any other value, viewHolder would be read
     * before it was set, and that throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        lateinit var viewHolder: RecyclerView.ViewHolder
        val inflater = LayoutInflater.from(parent.context)
        when {
            viewType == ITEM -> {
                viewHolder = getViewHolder(parent, inflater)
            }
            viewType == LOADING -> {
                val loadingView = inflater.inflate(R.layout.item_progress, parent, false)
                viewHolder = LoadingVH(loadingView)
            }
        }
        return viewHolder
    }

    private fun getViewHolder(parent: ViewGroup, inflater: LayoutInflater): RecyclerView.ViewHolder {
        val itemView = inflater.inflate(R.layout.grid_item_recent_ad, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }


    /**
     * Only the last position can be a footer, and only while the flag is set. For example, with 11
     * entries and the flag on, position 10 gives LOADING and positions 0 to 9 give ITEM.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == items!!.size - 1 && isLoadingAdded) LOADING else ITEM
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
        val result = items?.get(pos)

        // Loading rows need no binding, because their layout is static.
        when (getItemViewType(pos)) {
            ITEM -> {
                val itemView = (holder as ViewHolder).itemView
                bindView(itemView, pos)

            }
            else -> {

            }
        }
    }

    private fun bindView(itemView: View, pos: Int) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setFontForLowerVersion(itemView)
        }

        // The title is a JSON object keyed by language. The English value is shown as HTML, a
        // missing key shows "NA" and unparseable text shows "--".
        try {
            val obj =
                JSONObject(
                    items?.get(pos)?.title.toString()
                )
            itemView.recent_ad_title.text =
                if (obj.has("en")) {
                    Html.fromHtml(obj.getString("en"))
                } else "NA"

        } catch (jsonException: JSONException) {
            itemView.recent_ad_title.text = "--"
        }



        itemView.recent_ad_price.text = "AED " + items?.get(pos)?.price

        itemView.recent_ad_category.text =
            items?.get(pos)?.parent_category + " > " + items?.get(pos)?.category

        itemView.recent_ad_location.text = items?.get(pos)?.state + " > " + items?.get(pos)?.city

        // The stored time is scaled by 1000, so it is treated as seconds and passed on as
        // milliseconds, for example to give "Mar 05, 2021".
        itemView.recent_ad_time.text = CommonUtils.convertEpoch(
            items?.get(pos)?.last_update_time?.toLong()
                ?.times(1000), "MMM dd, yyyy"
        )

        // A price of exactly zero hides the price line.
        itemView.recent_ad_price.visibility =
            if (items?.get(pos)?.price?.toDouble() == 0.0) View.GONE else View.VISIBLE

        println(pos)

        // A null image name, or one containing "no-image" in any case, shows the bundled
        // placeholder. Any other name is appended to the upload base path.
        if (items?.get(pos)?.featured_img?.contains("no-image", true) ?: true) {
            ImageLoader.getInstance().displayImage("drawable://"+ R.drawable.no_img,
                itemView.recent_ad_img, App.options)
        }else {


            ImageLoader.getInstance().displayImage(
                "https://cdn.example/uploads/images/" + items!![pos]?.featured_img,
                itemView.recent_ad_img, App.options)
        }
    }

    /**
     * Notifying only the new last slot avoids rebinding rows that already exist.
     */
    fun add(item: RecentItem) {
        items!!.add(item)
        notifyItemInserted(items.size - 1)
    }

    /**
     * A null list is ignored and null entries are skipped. Each added item sends its own insertion
     * notice.
     */
    fun addAll(newItems: ArrayList<RecentItem>?) {
        if (newItems != null) {
            for (item in newItems) {
                if (item != null) {
                    add(item)
                }
            }
        }
    }

    /**
     * The position comes from indexOf, so only the first equal item is removed. An item that is
     * not in the list changes nothing.
     */
    fun remove(item: RecentItem) {
        val position = items?.indexOf(item)
        if (position!! > -1) {
            items!!.removeAt(position)
            notifyItemRemoved(position)
        }
    }


    /**
     * The footer flag is cleared first, then entries are removed from the front one by one, each
     * with its own notice, until none remain.
     */
    fun clear() {
        isLoadingAdded = false
        while (itemCount > 0) {
            getItem(0)?.let { remove(it) }
        }
    }

    fun isEmpty() = itemCount == 0

    /*
   Helpers
   _________________________________________________________________________________________________
*/
    fun addLoadingFooter() {
        // The flag is set before add, so the inserted row is already typed as LOADING when it is
        // bound.
        isLoadingAdded = true
        add(RecentItem())
    }

    /**
     * This assumes the last entry is the footer. It clears the flag and then drops that entry.
     */
    fun removeLoadingFooter() {
        isLoadingAdded = false
        val position = items!!.size - 1
        val item = getItem(position)
        if (item != null) {
            items.removeAt(position)
            notifyItemRemoved(position)
        }
    }


    fun getItem(position: Int): RecentItem? {
        return items?.get(position)
    }

    /**
     * Loads the app fonts on devices below API 26
     */
    private fun setFontForLowerVersion(itemView: View) {
        context?.let { ResourcesCompat.getFont(it, R.font.gotham_book) }
        context?.let { ResourcesCompat.getFont(it, R.font.gotham_bold) }

    }

    /**
     * Main list's content ViewHolder
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The click reads the holder's current adapter position, so it reports the item now in
         * that row rather than the one bound first.
         */
        init {
            itemView.setOnClickListener {
                onItemClick?.run {
                    invoke(items?.get(adapterPosition)!!)
                }
            }
        }


    }

    /**
     * Loader's ViewHolder
     */
    protected inner class LoadingVH(itemView: View) :
        RecyclerView.ViewHolder(itemView)
}
