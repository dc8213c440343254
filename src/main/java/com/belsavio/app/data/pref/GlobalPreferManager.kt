package com.belsavio.app.data.pref

import android.content.Context
import android.content.SharedPreferences

/**
 * Reads and writes the app's single SharedPreferences file. initializePreferenceManager must run
 * first (App.onCreate); the values outlive every activity.
 */
object GlobalPreferManager {

    private const val PREF_NAME = "belsavio_prefs"

    private lateinit var preferences: SharedPreferences

    fun initializePreferenceManager(context: Context) {
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    fun getInt(key: String, defaultValue: Int): Int {
        return preferences.getInt(key, defaultValue)
    }

    fun setInt(key: String, value: Int) {
        preferences.edit().putInt(key, value).apply()
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return preferences.getBoolean(key, defaultValue)
    }

    fun setBoolean(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    fun getString(key: String, defaultValue: String?): String? {
        return preferences.getString(key, defaultValue)
    }

    fun setString(key: String, value: String?) {
        preferences.edit().putString(key, value).apply()
    }

    /**
     * Nothing in the app stores a token, so this gives "" until something does.
     */
    fun getToken(): String? {
        return getString("TOKEN", "")
    }

    fun clearSharedPrefData(context: Context) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
