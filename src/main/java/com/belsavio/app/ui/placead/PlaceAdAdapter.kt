/*
 * Binds category records to grid cells, each showing the title and an icon chosen by a keyword in
 * that title. Taps are reported through onItemClick with the record at the tapped position. Both
 * the item count and the click handler read items with a non-null assertion.
 */
package com.belsavio.app.ui.placead

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.belsavio.app.R
import com.belsavio.app.data.model.DataItem
import com.belsavio.app.data.model.cats.RecordsItem
import com.nostra13.universalimageloader.core.ImageLoader

/**
 * The list is nullable in the type, but getItemCount and the click handler throw if it is null.
 */
class PlaceAdAdapter(val items: List<RecordsItem>?, val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var onAddClick: Function1<DataItem, Unit>? = null
    var onRemoveClick: Function1<DataItem, Unit>? = null
    /**
     * Set by PlaceAdActivity.updateUi. If it is left null, taps do nothing.
     */
    var onItemClick: ((RecordsItem) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.grid_item_ad, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // A null list throws NullPointerException here rather than producing an empty grid.
        return items!!.count()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
        val view = holder.itemView
        bindView(view, pos)
    }

    private fun bindView(itemView: View, pos: Int) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setFontForLowerVersion(itemView)
        }
        val record = items?.get(pos)
        // Kotlin's toString on a null title gives the text "null". The keyword checks below run on
        // that same string.
        itemView.findViewById<TextView>(R.id.textView).text = record?.title.toString()
        // The icon comes from the first keyword found in the title, checked in this order. A title
        // with none of them gets no icon: the empty uri clears the image and cancels any load still
        // running for a recycled cell.
        if (record?.title.toString().contains("Motors")) {
            ImageLoader.getInstance()
                .displayImage("drawable://" + R.drawable.ic_motors_cat, itemView.findViewById<ImageView>(R.id.imageView))
        } else if (record?.title.toString().contains("Classifieds")) {
            ImageLoader.getInstance()
                .displayImage("drawable://" + R.drawable.ic_classifieds, itemView.findViewById<ImageView>(R.id.imageView))
        } else if (record?.title.toString().contains("Property")) {
            ImageLoader.getInstance()
                .displayImage("drawable://" + R.drawable.ic_property_cat, itemView.findViewById<ImageView>(R.id.imageView))
        } else if (record?.title.toString().contains("Jobs")) {
            ImageLoader.getInstance()
                .displayImage("drawable://" + R.drawable.ic_jobs_cat, itemView.findViewById<ImageView>(R.id.imageView))
        } else if (record?.title.toString().contains("Community")) {
            // A "Community" title uses ic_classifieds1, not ic_classifieds.
            ImageLoader.getInstance()
                .displayImage("drawable://" + R.drawable.ic_classifieds1, itemView.findViewById<ImageView>(R.id.imageView))
        } else {
            ImageLoader.getInstance().displayImage(null, itemView.findViewById<ImageView>(R.id.imageView))
        }

    }

    private fun setFontForLowerVersion(itemView: View) {
        val gothamBook = ResourcesCompat.getFont(context, R.font.gotham_book)
        val gothamBold = ResourcesCompat.getFont(context, R.font.gotham_bold)

    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        init {
            // The listener is set once per holder. It reads the adapter position at tap time, so a
            // recycled holder reports the record it currently shows.
            itemView.setOnClickListener({
                onItemClick?.invoke(items!![getAdapterPosition()])
            })
        }
    }
}
