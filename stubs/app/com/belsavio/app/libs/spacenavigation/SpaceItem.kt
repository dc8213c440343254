// Stand-in for the SpaceNavigationView library: one item of the bottom bar.
package com.belsavio.app.libs.spacenavigation

/**
 * [iconRes] is a drawable resource id, [name] is also the icon's content description.
 */
class SpaceItem(val name: String, val iconRes: Int)
