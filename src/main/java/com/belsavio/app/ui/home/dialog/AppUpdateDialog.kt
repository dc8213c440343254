/*
 * Dialog that offers an app update. The yes button opens this app's store listing, trying the
 * market URI scheme before the web page, and the no button dismisses it.
 */
package com.belsavio.app.ui.home.dialog

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.belsavio.app.R
import com.belsavio.app.base.BaseDialogFragment

class AppUpdateDialog : BaseDialogFragment() {


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return setContentView(R.layout.dialog_app_update_alert, inflater, container, savedInstanceState)

    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // getView() is non-null here because onViewCreated runs after onCreateView has returned
        // the inflated view.
        getView()!!.findViewById<TextView>(R.id.btYes).setOnClickListener {
            try {
                // Both URIs end with the host activity's package name, so the listing opened is
                // this app's own.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity?.packageName)))
            }catch (e : ActivityNotFoundException){
                // No store app installed, open the store page in a browser instead
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity?.packageName)))

            }

        }

        getView()!!.findViewById<TextView>(R.id.btNo).setOnClickListener {
            // showAppUpdateDialog makes the dialog non-cancelable, so back presses and outside
            // taps do nothing and this button is the dialog's own way to close.
            dismiss()
        }


    }


    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dialog.dismiss()
    }





}
