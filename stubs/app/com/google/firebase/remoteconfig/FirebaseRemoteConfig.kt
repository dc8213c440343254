// Stand-in for Firebase Remote Config: defaults and activated values held in memory. There is no
// config server, so fetch always fails and only the defaults are ever read.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * Values are kept in their string form. A value is read from the activated values, else from the
 * defaults.
 */
class FirebaseRemoteConfig private constructor() {

    private var settings: FirebaseRemoteConfigSettings? = null
    private val defaults = HashMap<String, String>()
    private val fetched = HashMap<String, String>()
    private val activated = HashMap<String, String>()

    fun setConfigSettings(settings: FirebaseRemoteConfigSettings) {
        this.settings = settings
    }

    /** Replaces all earlier defaults. */
    fun setDefaults(defaults: Map<String, Any>) {
        this.defaults.clear()
        for ((key, value) in defaults) {
            this.defaults[key] = value.toString()
        }
    }

    /** Nothing can be fetched: the task has failed. */
    fun fetch(cacheExpirationSeconds: Long): Task<Void> = Tasks.forException(Exception("no config server"))

    /** Copies the fetched values over the active ones. Returns whether there were any. */
    fun activateFetched(): Boolean {
        if (fetched.isEmpty()) return false
        activated.putAll(fetched)
        fetched.clear()
        return true
    }

    /** 0.0 when the key is missing or its value is not a number. */
    fun getDouble(key: String): Double = value(key)?.toDoubleOrNull() ?: 0.0

    /** "" when the key is missing. */
    fun getString(key: String): String = value(key) ?: ""

    private fun value(key: String): String? = activated[key] ?: defaults[key]

    companion object {
        private val instance = FirebaseRemoteConfig()

        /** The same instance for the whole process. */
        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
