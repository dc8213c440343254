/*
 * Shows a message by resource id or text, defaulting to Toast.LENGTH_LONG.
 */
package com.belsavio.app.base.feedback

import android.widget.Toast

interface Toaster {
    fun show(titleRes: Int, duration: Int = Toast.LENGTH_LONG)

    fun show(title: String, duration: Int = Toast.LENGTH_LONG)
}
