// Stand-in for Play services tasks: a task that is already complete, successfully or not.
package com.google.android.gms.tasks

class Task<T>(val isSuccessful: Boolean) {

    /** The task is already complete, so [listener] runs at once. */
    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        listener.onComplete(this)
        return this
    }
}
