/*
 * Shows the signed-in list of the user's own ads and lets the user retry a failed load. onCreate
 * calls getMyAds, which asks MyAdViewModel for the data off the main thread and handles the result
 * on the main thread. A response without an error goes to updateUi, which builds the list. A
 * response with an error shows the empty text instead. A stream failure goes to showError, whose
 * retry button calls getMyAds again.
 */
package com.belsavio.app.ui.myads

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import com.belsavio.app.R
import com.belsavio.app.app.App
import com.belsavio.app.base.BaseActivity
import com.belsavio.app.data.model.recentad.RecentItem

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.my_ad_activity.*

class MyAdActivity() : BaseActivity() {
    val myAdViewModel : MyAdViewModel = App.injectMyAdViewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.my_ad_activity)

        getMyAds()

        toolbar.navigationIcon = resources.getDrawable(R.drawable.ic_chevron_left_white_24dp)
        toolbar.setNavigationOnClickListener{
            onBackPressed()
        }
    }

    private fun showSubFragment(parentId: Int?) {
        myAdViewModel.setPlaceAdParentId(parentId)
    }

    fun getMyAds(){
        loading_view.visibility = View.VISIBLE
        empty_text.visibility = View.GONE
        // The request runs on the io scheduler, and results are observed on the main thread
        // because both callbacks change views.
        val disposable = myAdViewModel
            .callGetMyAds(
                15,
                1)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    loading_view.visibility = View.GONE
                    // A successful response with a null record list still reaches updateUi, and
                    // the adapter then reports zero rows.
                    if (it.error == null) {
                        updateUi(it.recentAd?.records)
                    } else {
                        empty_text.visibility = View.VISIBLE
                    }
                },
                {
                    Log.w("TAG", it)
                    toaster.show(it.localizedMessage)
                    showError(it.localizedMessage)
                })
        subscribe(disposable)
    }

    private fun updateUi(records: List<RecentItem>?) {
        // Each call builds a new adapter and layout manager, so a retry replaces whatever list was
        // shown before.
        val myAdAdapter = MyAdAdapter(records, this)
        recycler_my_ads.adapter = myAdAdapter
        val linearLayoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.VERTICAL,
            false
        )
        recycler_my_ads.layoutManager = linearLayoutManager
        myAdAdapter.onItemClick = {
            toaster.show("Editing post currently only available through our website", Toast.LENGTH_LONG)
        }
    }

    private fun showError(message: String) {
        toaster.show(message)
        progress_load.visibility = View.GONE
        retry_button.visibility = View.VISIBLE
        loading_text.text = "Retry"
        // The listener restores the loading state before calling getMyAds again, and each press
        // adds a new subscription.
        retry_button.setOnClickListener {
            progress_load.visibility = View.VISIBLE
            retry_button.visibility = View.GONE
            loading_text.text = "Loading.."
            getMyAds()
        }
    }
}
