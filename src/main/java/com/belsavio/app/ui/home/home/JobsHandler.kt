/*
 * Handles the "Jobs" choice by opening SubCatsActivity with pos 1 and tabpos 4.
 */
package com.belsavio.app.ui.home.home

import com.belsavio.app.libs.alertview.objects.AlertAction

class JobsHandler(private val listener: JobsClickListener): Function1<AlertAction, Unit> {
    override fun invoke(p1: AlertAction) {
        listener.fragment.openSubCatsActivity(1,4)
    }
}
