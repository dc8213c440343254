/*
 * Declares a single no-argument callback fired when some state changes.
 */
package com.belsavio.app.ui.home.home

interface OnStateChangeListener {
    fun onStateChanged()
}
