/*
 * Base class for screens, giving each one a toaster and a shared disposable container. It also has
 * helpers for the keyboard, the network check and logout. Disposables passed to subscribe are
 * disposed when the activity stops or is destroyed, so Rx work does not outlive the visible
 * screen.
 */
package com.belsavio.app.base

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AppCompatActivity

import com.belsavio.app.base.feedback.ApplicationToaster
import com.belsavio.app.data.pref.GlobalPreferManager
import com.belsavio.app.ui.home.HomeActivity

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

open class BaseActivity : AppCompatActivity() {

    /**
     * Collects every disposable registered through subscribe. CompositeDisposable.clear disposes
     * them but leaves the container usable for later subscriptions.
     */
    val subscriptions = CompositeDisposable()

    lateinit var toaster: ApplicationToaster
        protected set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created here, so subclasses can use toaster only after calling super.onCreate.
        toaster = ApplicationToaster(this)
    }

    fun Activity.hideKeyboard() {
        // Without a focused view there is nothing to hide the keyboard from
        if (currentFocus == null) View(this) else currentFocus?.let { hideKeyboard(it) }
    }

    /**
     * Hides the soft keyboard attached to the given view's window; the view only supplies the
     * window token.
     */
    fun Context.hideKeyboard(view: View) {
        val inputMethodManager =
            getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Returns true only when an active network exists and reports itself connected, and false when
     * there is none.
     */
    fun checkNetwork(): Boolean {
        var isConnected = false // Initial Value
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        if (activeNetwork != null && activeNetwork.isConnected)
            isConnected = true
        return isConnected
    }


    /**
     * Returns the same disposable it was given, so callers can register an Rx subscription inline
     * and still keep a reference to it.
     */
    fun subscribe(disposable: Disposable): Disposable {
        subscriptions.add(disposable)
        return disposable
    }

    override fun onStop() {
        super.onStop()
        // Clearing on stop disposes subscriptions made while visible, so results cannot reach a
        // stopped screen; subscriptions made after a restart are added again.
        subscriptions.clear()
    }

    override fun onDestroy() {
        super.onDestroy()

        subscriptions.clear()
    }

    /**
     * Wipes stored preferences, opens HomeActivity and finishes only this activity.
     */
    fun doLogOut() {
        GlobalPreferManager.clearSharedPrefData(this)
        val returnIntent = Intent(this, HomeActivity::class.java)
        startActivity(returnIntent)
        finish()

    }
}
