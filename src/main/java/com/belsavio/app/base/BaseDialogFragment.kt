/*
 * Gives dialogs one place to hold Rx subscriptions and a toaster made from the dialog's context.
 * Subclasses pass each Disposable to subscribe, which adds it to the shared composite, and that
 * composite is cleared in both onStop and onDestroy. The toaster exists only once onCreate has
 * run. setContentView inflates a layout for onCreateView.
 */
package com.belsavio.app.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import com.belsavio.app.base.feedback.ApplicationToaster

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Base for dialogs. Like BaseActivity, it owns the Rx subscriptions and the toaster.
 */
open class BaseDialogFragment : DialogFragment() {

    /**
     * clear() disposes every held subscription but keeps the composite usable, so subscriptions
     * added after the dialog starts again are still tracked.
     */
    val subscriptions = CompositeDisposable()

    /**
     * Only usable after BaseDialogFragment.onCreate has run.
     */
    lateinit var toaster: ApplicationToaster
        protected set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // By onCreate the dialog is attached, so requireContext does not throw here.
        toaster = ApplicationToaster(requireContext())
    }

    fun setContentView(
        layoutRes: Int,
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment attaches the returned view itself. The
        // container only supplies layout parameters.
        return inflater.inflate(layoutRes, container, false)
    }

    fun subscribe(disposable: Disposable) {
        subscriptions.add(disposable)
    }

    override fun onStop() {
        super.onStop()
        // Disposes every pending call once the dialog is hidden, so no result reaches views of a
        // stopped dialog.
        subscriptions.clear()
    }

    override fun onDestroy() {
        super.onDestroy()
        subscriptions.clear()
    }
}
