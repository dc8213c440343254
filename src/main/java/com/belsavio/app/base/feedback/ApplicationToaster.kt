/*
 * Shows Android toasts from plain text or a string resource id, keeping one at a time: both show
 * overloads funnel into showInternal, which replaces the toast held in the toast field.
 */
package com.belsavio.app.base.feedback

import android.content.Context
import android.widget.Toast

class ApplicationToaster(
    val context: Context
) : Toaster {

    private var toast: Toast? = null

    override fun show(title: String, duration: Int) {
        showInternal(title, duration)
    }

    override fun show(titleRes: Int, duration: Int) {
        val title = context.getString(titleRes)
        showInternal(title, duration)
    }

    private fun showInternal(title: String, duration: Int) {
        // Cancelling the previous toast first stops messages queuing up behind one another.
        toast?.cancel()
        toast = null

        val rightDuration = if (duration == Toast.LENGTH_LONG && duration == Toast.LENGTH_SHORT) Toast.LENGTH_SHORT else duration
        toast = Toast.makeText(context, title, rightDuration)
        toast?.show()
    }
}
