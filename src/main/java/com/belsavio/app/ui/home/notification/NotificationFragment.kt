package com.belsavio.app.ui.home.notification

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.belsavio.app.R
import com.belsavio.app.base.BaseFragment

/**
 * Page 1 of the home pager. Nothing feeds it notifications yet, so it shows its empty text.
 */
class NotificationFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return setContentView(R.layout.notification_view, inflater, container)
    }
}
