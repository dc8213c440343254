// Stand-in for the KrumbsView library: a horizontally scrolling row of breadcrumbs separated by
// " > ".
package com.belsavio.app.libs.krumbsview

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

import com.belsavio.app.libs.krumbsview.model.Krumb

/**
 * The last crumb is the current one. A tap on any earlier crumb drops the last crumb and then
 * calls the previous-item listener; a tap on the last crumb does nothing.
 */
class KrumbsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.horizontalScrollViewStyle
) : HorizontalScrollView(context, attrs, defStyleAttr) {

    private val items = ArrayList<Krumb>()
    private var previousItemListener: (() -> Unit)? = null

    private val row = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    init {
        isHorizontalScrollBarEnabled = false
        addView(row)
    }

    fun addItem(item: Krumb) {
        items.add(item)
        rebuild()
    }

    /** Does nothing when there are no crumbs. */
    fun removeLastItem() {
        if (items.isEmpty()) return
        items.removeAt(items.size - 1)
        rebuild()
    }

    fun setOnPreviousItemClickListener(listener: () -> Unit) {
        previousItemListener = listener
    }

    private fun onCrumbTapped(index: Int) {
        if (index >= items.size - 1) return
        removeLastItem()
        previousItemListener?.invoke()
    }

    private fun rebuild() {
        row.removeAllViews()
        val padding = (8 * resources.displayMetrics.density).toInt()
        items.forEachIndexed { index, item ->
            if (index > 0) {
                row.addView(TextView(context).apply {
                    text = " > "
                    setTextColor(Color.GRAY)
                })
            }
            val isLast = index == items.size - 1
            row.addView(TextView(context).apply {
                text = item.title
                setPadding(padding, padding, padding, padding)
                setTextColor(if (isLast) Color.BLACK else Color.DKGRAY)
                if (isLast) setTypeface(typeface, Typeface.BOLD)
                setOnClickListener { onCrumbTapped(index) }
            })
        }
        // Keeps the newest crumb in sight.
        post { fullScroll(View.FOCUS_RIGHT) }
    }
}
