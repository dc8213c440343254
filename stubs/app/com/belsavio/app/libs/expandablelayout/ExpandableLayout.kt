// Stand-in for the ExpandableLayout library: a FrameLayout that shows or hides its children.
package com.belsavio.app.libs.expandablelayout

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * Collapsed at the start: the children inflated from XML are hidden (GONE) until toggle().
 */
class ExpandableLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    var isExpanded = false
        private set

    override fun onFinishInflate() {
        super.onFinishInflate()
        showState()
    }

    /** Expands when collapsed and collapses when expanded. */
    fun toggle() {
        isExpanded = !isExpanded
        showState()
    }

    private fun showState() {
        for (i in 0 until childCount) {
            getChildAt(i).visibility = if (isExpanded) View.VISIBLE else View.GONE
        }
    }
}
