/*
 * Shows a list of RecordsItem titles in a RecyclerView, inflating grid_item_sub_ad for each row
 * and rendering each title as HTML. Taps are reported through onItemClick. Both binding and clicks
 * read the same items list, so items must be non-null once the adapter is attached.
 */
package com.belsavio.app.ui.placead

import android.content.Context
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.belsavio.app.R
import com.belsavio.app.data.model.DataItem
import com.belsavio.app.data.model.cats.RecordsItem

class PlaceAdSubAdapter(
    val items: List<RecordsItem>?,
    val context: Context?,
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var onItemClick: ((RecordsItem) -> Unit)? = null
    var onRemoveClick: ((DataItem) -> Unit)? = null
    var onAddClick: ((DataItem) -> Unit)? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(context)
            .inflate(R.layout.grid_item_sub_ad, parent, false)
        return ViewHolder(v)
    }


    override fun getItemCount(): Int {
        return items!!.size
    }

    /**
     * The holder keeps no view references. Its click listener is set once, and it looks up the
     * record when the tap happens, from adapterPosition. A recycled holder therefore reports
     * whichever row it currently shows.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            itemView.setOnClickListener {
                onItemClick?.invoke(items!![adapterPosition])
            }

        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
        val view = holder.itemView
        bindView(view, pos)
    }


    private fun bindView(itemView: View, pos: Int) {
        // fonts are loaded programmatically below API 26
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setFontForLowerVersion(itemView)
        }
        val titleView = itemView.findViewById<TextView>(R.id.textView)
        // The title is parsed as HTML so that markup inside it shows as styled text instead of raw
        // tags.
        val spannedTitle = Html.fromHtml(items?.get(pos)?.title.toString())

        titleView.text = spannedTitle
    }

    private fun setFontForLowerVersion(itemView: View) {
        // loads the fonts; the results are not applied to the view
        context?.let { ResourcesCompat.getFont(it, R.font.gotham_book) }
        context?.let { ResourcesCompat.getFont(it, R.font.gotham_bold) }
    }

}
