/*
 * Shows a mail form with name, email and phone prefilled from the stored user profile, and a
 * comments box. Send reads all four fields at the moment of the tap and passes them to the hosting
 * details activity, then dismisses the dialog. The host makes the actual call and reports the
 * outcome.
 */
package com.belsavio.app.ui.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.belsavio.app.R
import com.belsavio.app.base.BaseDialogFragment
import com.belsavio.app.data.pref.GlobalPreferManager

/**
 * The mail form of the details screen. Send hands the fields to SubDetailsFragment.onMailSend.
 */
class CustomDialogFragment : BaseDialogFragment() {

    companion object {
        /**
         * Keeps content in the arguments Bundle, which the fragment system restores when it
         * recreates the dialog.
         */
        fun newInstance(content: String): CustomDialogFragment {
            val fragment = CustomDialogFragment()
            val args = Bundle()
            args.putString("content", content)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return setContentView(R.layout.dialog_mail, inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val name = view.findViewById<EditText>(R.id.mail_name)
        val email = view.findViewById<EditText>(R.id.mail_email)
        val phone = view.findViewById<EditText>(R.id.mail_phone)
        val comments = view.findViewById<EditText>(R.id.mail_comments)
        // The name is the stored first and last names joined by one space, so "Demo" and "User"
        // show as "Demo User". With neither stored, the field holds a single space.
        name.setText(GlobalPreferManager.getString("FIRST_NAME", "") + " " + GlobalPreferManager.getString("LAST_NAME", ""))
        email.setText(GlobalPreferManager.getString("USER_EMAIL", ""))
        phone.setText(GlobalPreferManager.getString("USER_PHONE", ""))

        // The cast makes this dialog usable only inside SubDetailsFragment. Under any other host,
        // tapping Send throws ClassCastException.
        view.findViewById<Button>(R.id.mail_send).setOnClickListener {
            (activity as SubDetailsFragment).onMailSend(
                name.text.toString(),
                email.text.toString(),
                phone.text.toString(),
                comments.text.toString()
            )
            // Dismisses right after handing over the fields, without waiting for the send to
            // finish. Success or failure is shown later by the host.
            dismiss()
        }
        view.findViewById<Button>(R.id.mail_cancel).setOnClickListener { dismiss() }
    }
}
