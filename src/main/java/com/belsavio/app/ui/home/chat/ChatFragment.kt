package com.belsavio.app.ui.home.chat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.belsavio.app.R
import com.belsavio.app.base.BaseFragment

/**
 * Page 2 of the home pager. Nothing feeds it chats yet, so it shows its empty text.
 */
class ChatFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return setContentView(R.layout.chat_view, inflater, container)
    }
}
