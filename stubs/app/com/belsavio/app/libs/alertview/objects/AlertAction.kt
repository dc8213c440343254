// Stand-in for the AlertView library: one button of an alert and what it runs.
package com.belsavio.app.libs.alertview.objects

import com.belsavio.app.libs.alertview.enums.AlertActionStyle

/**
 * The button shows [title]. A tap dismisses the alert and then calls [action] with this action.
 */
class AlertAction(
    val title: String,
    val style: AlertActionStyle,
    val action: (AlertAction) -> Unit
)
