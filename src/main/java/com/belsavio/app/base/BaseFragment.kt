/*
 * Gives fragments the same subscription handling as the dialog base. Each Disposable passed to
 * subscribe goes into a shared composite, which is cleared when the fragment stops and again when
 * it is destroyed. The toaster is built in onCreate and can't be read before that.
 */
package com.belsavio.app.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.belsavio.app.base.feedback.ApplicationToaster

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Base for fragments. Like BaseActivity, it owns the Rx subscriptions and the toaster.
 */
open class BaseFragment : Fragment() {

    val subscriptions = CompositeDisposable()

    /**
     * Only usable after BaseFragment.onCreate has run.
     */
    lateinit var toaster: ApplicationToaster
        protected set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireContext succeeds here because the fragment is attached by the time onCreate runs.
        toaster = ApplicationToaster(requireContext())
    }

    fun setContentView(layoutRes: Int, inflater: LayoutInflater, container: ViewGroup?): View {
        // Passing false for attachToRoot leaves adding the view to the fragment manager. Passing
        // the container keeps its layout parameters.
        return inflater.inflate(layoutRes, container, false)
    }

    fun subscribe(disposable: Disposable): Disposable {
        subscriptions.add(disposable)
        // Returning the same Disposable lets a caller keep a handle and dispose that one
        // subscription early.
        return disposable
    }

    override fun onStop() {
        super.onStop()
        // Every subscription still running when the fragment stops is disposed here. A subclass
        // that needs data after it returns must subscribe again.
        subscriptions.clear()
    }

    override fun onDestroy() {
        super.onDestroy()
        subscriptions.clear()
    }
}
