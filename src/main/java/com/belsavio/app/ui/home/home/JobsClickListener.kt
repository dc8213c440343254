/*
 * Handles a click on the Jobs tile by showing a bottom sheet with two choices. Each choice's
 * handler keeps this listener so it can reach the fragment and open SubCatsActivity. The cast
 * needs the fragment's activity to be an AppCompatActivity.
 */
package com.belsavio.app.ui.home.home

import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.belsavio.app.libs.alertview.AlertView
import com.belsavio.app.libs.alertview.enums.AlertActionStyle
import com.belsavio.app.libs.alertview.enums.AlertStyle
import com.belsavio.app.libs.alertview.objects.AlertAction

class JobsClickListener(val fragment: HomeFragment):View.OnClickListener{
    override fun onClick(p0: View?) {
        //Setup alert
        val alert = AlertView("Title", "Message", AlertStyle.BOTTOM_SHEET)
        alert.addAction(AlertAction("Jobs", AlertActionStyle.DEFAULT, JobsHandler(this)))
        alert.addAction(AlertAction("Jobs Wanted", AlertActionStyle.NEGATIVE, JobsWantedHandler(this)))
        alert.show(fragment.activity as AppCompatActivity)
    }
}
