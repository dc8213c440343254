// Stand-in for the AlertView library: how an action button looks.
package com.belsavio.app.libs.alertview.enums

enum class AlertActionStyle {
    /** Blue text. */
    DEFAULT,

    /** Red text. */
    NEGATIVE
}
