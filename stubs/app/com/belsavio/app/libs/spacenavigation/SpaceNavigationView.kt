// Stand-in for the SpaceNavigationView library: a bottom bar of item icons with a centre "Post"
// button between the two halves.
package com.belsavio.app.libs.spacenavigation

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The current item is drawn fully opaque and the others faded. Item 0 is current at the start.
 * The child views are rebuilt whenever an item is added or the labels are turned off.
 */
class SpaceNavigationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val items = ArrayList<SpaceItem>()
    private val itemViews = ArrayList<View>()
    private var iconOnly = false
    private var currentIndex = 0
    private var listener: SpaceOnClickListener? = null

    private val centreButton = Button(context).apply {
        text = "Post"
        isAllCaps = false
        setOnClickListener { listener?.onCentreButtonClick() }
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        if (background == null) setBackgroundColor(Color.WHITE)
        rebuild()
    }

    /**
     * Starts an empty bar with item 0 current. Nothing is restored from [savedInstanceState]: after
     * a recreation the pager restores its page and calls changeCurrentItem.
     */
    fun initWithSaveInstanceState(savedInstanceState: Bundle?) {
        items.clear()
        currentIndex = 0
        rebuild()
    }

    fun addSpaceItem(item: SpaceItem) {
        items.add(item)
        rebuild()
    }

    /** Hides the item names, leaving only the icons. */
    fun showIconOnly() {
        iconOnly = true
        rebuild()
    }

    fun setSpaceOnClickListener(listener: SpaceOnClickListener) {
        this.listener = listener
    }

    /** Marks the item at [index] current without telling the listener. Out of range is ignored. */
    fun changeCurrentItem(index: Int) {
        if (index !in items.indices) return
        currentIndex = index
        showCurrent()
    }

    private fun onItemTapped(index: Int) {
        val name = items[index].name
        if (index == currentIndex) {
            listener?.onItemReselected(index, name)
        } else {
            currentIndex = index
            showCurrent()
            listener?.onItemClick(index, name)
        }
    }

    private fun rebuild() {
        removeAllViews()
        itemViews.clear()
        // Half the items (rounded down) go left of the centre button, the rest right of it.
        val centreAt = items.size / 2
        items.forEachIndexed { index, item ->
            if (index == centreAt) addCentreButton()
            val itemView = createItemView(index, item)
            itemViews.add(itemView)
            addView(
                itemView,
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            )
        }
        if (items.isEmpty()) addCentreButton()
        showCurrent()
    }

    private fun addCentreButton() {
        addView(
            centreButton,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
    }

    private fun createItemView(index: Int, item: SpaceItem): View {
        val padding = (8 * resources.displayMetrics.density).toInt()
        val tap = View.OnClickListener { onItemTapped(index) }
        return LinearLayout(context).apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER
            setPadding(padding, padding, padding, padding)
            setOnClickListener(tap)
            addView(ImageView(context).apply {
                setImageResource(item.iconRes)
                contentDescription = item.name
                setOnClickListener(tap)
            })
            if (!iconOnly) {
                addView(TextView(context).apply {
                    text = item.name
                    textSize = 10f
                    gravity = Gravity.CENTER
                    setOnClickListener(tap)
                })
            }
        }
    }

    private fun showCurrent() {
        itemViews.forEachIndexed { index, view ->
            view.isSelected = index == currentIndex
            view.alpha = if (index == currentIndex) 1f else 0.4f
        }
    }
}
