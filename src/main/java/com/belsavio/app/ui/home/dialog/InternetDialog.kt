/*
 * Dialog shown when there is no connection. The yes button dismisses it and asks SplashActivity to
 * check the connection again, and the no button dismisses it and finishes the host activity.
 */
package com.belsavio.app.ui.home.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.belsavio.app.R
import com.belsavio.app.base.BaseDialogFragment
import com.belsavio.app.ui.splash.SplashActivity

class InternetDialog : BaseDialogFragment() {


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return setContentView(R.layout.dialog_app_internet_alert, inflater, container, savedInstanceState)

    }


    var lanArray = arrayListOf<String>("English","Hindi")


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The cast requires the host to be SplashActivity and throws a ClassCastException for any
        // other activity.
        getView()!!.findViewById<TextView>(R.id.btYes).setOnClickListener {
            dismiss()
            (activity as SplashActivity).checkInternet()

        }

        getView()!!.findViewById<TextView>(R.id.btNo).setOnClickListener {
            dismiss()
            // Finishing the host closes the screen, so declining leaves without another connection
            // check.
            activity?.finish()
        }


    }





    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dialog.dismiss()
    }



}
