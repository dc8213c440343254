// Stand-in for the AutoScrollViewPager library: a plain ViewPager; the app only sets its adapter.
package com.belsavio.app.libs.autoscrollviewpager

import android.content.Context
import android.util.AttributeSet

import androidx.viewpager.widget.ViewPager

class AutoScrollViewPager @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewPager(context, attrs)
