// Stand-in for the Fabric SDK: keeps the kits it is started with and does nothing else (no
// network).
package io.fabric.sdk.android

import android.content.Context

object Fabric {

    private val kits = ArrayList<Any>()

    /** Replaces the kits kept from an earlier call. */
    fun with(context: Context, vararg kits: Any): Fabric {
        this.kits.clear()
        this.kits.addAll(kits)
        return this
    }
}
