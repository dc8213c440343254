/*
 * Binds a nullable list of category records into grid cells, each showing its title rendered as
 * HTML, and reports taps through onItemClick. The ViewHolder resolves the tapped record from
 * adapterPosition when the click happens.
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
import com.belsavio.app.data.model.DataItem
import com.belsavio.app.data.model.cats.RecordsItem
import kotlinx.android.synthetic.main.grid_item_sub_cat.view.*

class SubCatAdapter(
        val items: List<RecordsItem?>?,
        val context: Context?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Invoked with the tapped record. While it is null, taps do nothing.
    var onItemClick: ((RecordsItem)-> Unit)? = null
    var onAddClick: ((DataItem)-> Unit)? = null
    var onRemoveClick: ((DataItem)-> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val v = LayoutInflater.from(context)
                .inflate(R.layout.grid_item_sub_cat, parent, false)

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

        // The title is rendered as HTML directly, with no JSON parsing. A null record or title
        // shows the text "null", because toString on null yields it.
        itemView.textView.text = Html.fromHtml(items?.get(pos)?.title.toString())
    }

    private fun setFontForLowerVersion(itemView: View?) {

        context?.let { ResourcesCompat.getFont(it, R.font.gotham_book) }
        context?.let { ResourcesCompat.getFont(it, R.font.gotham_bold) }
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        init {

            itemView.setOnClickListener {
                // The position is read when the click happens. The !! throws if that entry is
                // null.
                onItemClick?.invoke(items?.get(adapterPosition)!!)
            }
        }
    }
}
