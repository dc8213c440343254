// Stand-in for the SpaceNavigationView library: taps on the bar.
package com.belsavio.app.libs.spacenavigation

interface SpaceOnClickListener {

    fun onCentreButtonClick()

    /** A tap on an item that was not current. It is current when this runs. */
    fun onItemClick(itemIndex: Int, itemName: String?)

    /** A tap on the item that already was current. */
    fun onItemReselected(itemIndex: Int, itemName: String?)
}
