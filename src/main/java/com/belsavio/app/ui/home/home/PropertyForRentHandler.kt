/*
 * Handles the "Property for Rent" choice by opening SubCatsActivity with pos 0 and tabpos 3.
 */
package com.belsavio.app.ui.home.home

import com.belsavio.app.libs.alertview.objects.AlertAction

class PropertyForRentHandler( private val listener: PropertyClickListener):Function1<AlertAction,Unit>{
    override fun invoke(action: AlertAction) {
        listener.fragment.openSubCatsActivity(0,3)
    }
}
