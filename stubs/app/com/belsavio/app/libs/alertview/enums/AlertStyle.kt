// Stand-in for the AlertView library: how an alert is presented.
package com.belsavio.app.libs.alertview.enums

enum class AlertStyle {
    /** A sheet along the bottom of the screen. */
    BOTTOM_SHEET,

    /** A centred dialog. */
    DIALOG
}
