// Stand-in for the PickiT library: what PickiT reports while it resolves a picked uri.
package com.belsavio.app.utils.pickit

interface PickiTCallbacks {

    /** A copy of the picked content is starting. */
    fun PickiTonStartListener()

    /** Copy progress in percent; 100 once the copy is complete. */
    fun PickiTonProgressUpdate(progress: Int)

    /**
     * The end of a getPath call. [path] is null and [reason] says why when [wasSuccessful] is
     * false.
     */
    fun PickiTonCompleteListener(
        path: String?,
        wasDriveFile: Boolean,
        wasUnknownProvider: Boolean,
        wasSuccessful: Boolean,
        reason: String?
    )
}
