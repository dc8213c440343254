/*
 * Handles a click on the Property tile by showing a bottom sheet with a sale choice and a rent
 * choice. Each handler keeps this listener so it can reach the fragment and open SubCatsActivity.
 * The cast needs the fragment's activity to be an AppCompatActivity.
 */
package com.belsavio.app.ui.home.home

import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.belsavio.app.libs.alertview.AlertView
import com.belsavio.app.libs.alertview.enums.AlertActionStyle
import com.belsavio.app.libs.alertview.enums.AlertStyle
import com.belsavio.app.libs.alertview.objects.AlertAction

class PropertyClickListener(val fragment:HomeFragment):View.OnClickListener{
    override fun onClick(p0: View?) {
        val alert = AlertView("Choose", "options", AlertStyle.BOTTOM_SHEET)
        alert.addAction(AlertAction("Property for Sale", AlertActionStyle.DEFAULT,PropertyForSaleHandler(this)))
        alert.addAction(AlertAction("Property for Rent", AlertActionStyle.NEGATIVE,PropertyForRentHandler(this)))
        alert.show(fragment.activity as AppCompatActivity)
    }
}
