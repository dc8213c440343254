/*
 * Shows a two-column grid of categories and, on each tap, adds a sub-category fragment on top
 * while recording the chosen id in allCats, adding a breadcrumb and raising catCount. Back presses
 * and breadcrumb taps undo one level of each, so catCount, the size of allCats and the fragment
 * back stack move together. Categories load through the view model on an io thread and are handled
 * on the main thread. A failed load turns the loading view into a retry button that reloads level
 * 0.
 */
package com.belsavio.app.ui.placead

import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager

import com.belsavio.app.R
import com.belsavio.app.app.App
import com.belsavio.app.base.BaseActivity
import com.belsavio.app.data.model.cats.RecordsItem
import com.belsavio.app.libs.krumbsview.model.Krumb
import com.google.gson.JsonArray

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.place_ad_activity.*

class PlaceAdActivity : BaseActivity() {
    val placeAdViewModel = App.injectPlaceAdViewModel()

    // Companion values are shared by every instance and outlive the activity. A new launch resets
    // the level count and ids; a recreated activity keeps them for the fragments it restores.
    companion object {
        var catCount = 0
        // Only storeOldParentId sets this, to 2, 5 or 19. A back press copies it into
        // PlaceAdSubFragment.PARENTID unless it is 2 or 5, so only 0 or 19 are ever copied.
        var OLDPARENTID = 0
        // Holds one id string per level opened, in order, so its size equals catCount.
        var allCats: JsonArray = JsonArray()
    }

    override fun onBackPressed() {
        // A count above zero means a sub-fragment is on the back stack. At zero, the default
        // handling closes the activity.
        if (catCount > 0) {
            catCount--
            supportFragmentManager.popBackStack()
            krumbsView.removeLastItem()
            if (OLDPARENTID != 2 && OLDPARENTID != 5) {
                PlaceAdSubFragment.PARENTID = OLDPARENTID.toString()
            }
            allCats.remove(allCats.size() - 1)

        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.place_ad_activity)
        // A null bundle means a fresh launch rather than a recreation.
        if (savedInstanceState == null) {
            catCount = 0
            allCats = JsonArray()
        }
        // Level 0 is requested on every create, including a recreation.
        getCategories(0)
        with(toolbar)
        {
            navigationIcon = resources.getDrawable(R.drawable.ic_chevron_left_white_24dp)
            setNavigationOnClickListener { onBackPressed() }
        }
        // A breadcrumb tap pops one fragment, so catCount and allCats drop one level to stay in
        // step with the back stack.
        krumbsView.setOnPreviousItemClickListener {
            supportFragmentManager.popBackStack()
            catCount--
            allCats.remove(allCats.size() - 1)
        }
    }
    // The fragment is added rather than replaced, so the grid stays underneath. The back stack
    // entry lets one popBackStack remove just this fragment.
    private fun showSubFragment(parentId: Int?) {
        placeAdViewModel.setPlaceAdParentId(parentId)
        supportFragmentManager.beginTransaction().run {
            add(R.id.container_ad, PlaceAdSubFragment.newInstance(parentId))
            addToBackStack("PlaceAdSubFragment")
            commit()
        }
    }

    // The disposable is handed to subscribe, from BaseActivity.
    fun getCategories(parentId: Int) {
        loading_view.visibility = View.VISIBLE
        val disposable =
            placeAdViewModel.callGetCategories(parentId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    Consumer {
                        // A response with error set goes to showError, so the loading view stays
                        // visible with the retry button.
                        if (it.error == null) {
                            loading_view.visibility = View.GONE
                            updateUi(it.category?.records?.filterNotNull())
                        } else {
                            showError(it.message)
                        }
                    },
                    Consumer {
                        // The message is shown here and again by showError.
                        Log.w("TAG", it)
                        toaster.show(it.localizedMessage)
                        showError(it.localizedMessage)
                    })
        subscribe(disposable)

    }


    // Each load builds a new adapter and layout manager.
    private fun updateUi(records: List<RecordsItem>?) {
        val adapter = PlaceAdAdapter(records, this)
        recycler_place_ad.adapter = adapter
        val manager = GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false)
        recycler_place_ad.layoutManager = manager
        // Records the id and adds a breadcrumb before the fragment, so the state already counts
        // the new level when the fragment appears.
        adapter.onItemClick = {
            allCats.add(it.id?.toString())
            placeAdViewModel.setApiParentCatId(it.id?.toInt())
            krumbsView.addItem(Krumb("${it.title}"))
            catCount++
            showSubFragment(it.id?.toInt())
        }
    }

    // Retry always reloads level 0, whichever parent id failed.
    private fun showError(message: String) {
        toaster.show(message)
        progress_load.visibility = View.GONE
        retry_button.visibility = View.VISIBLE
        loading_text.text = "Retry"
        retry_button.setOnClickListener {
            progress_load.visibility = View.VISIBLE
            retry_button.visibility = View.GONE
            loading_text.text = "Loading.."
            getCategories(0)
        }
    }

    // Html.fromHtml decodes markup in the title, so "Cars &amp; Bikes" becomes "Cars & Bikes".
    // catCount is not changed here.
    fun addKrumbs(title: String) {
        krumbsView.addItem(Krumb(Html.fromHtml(title).toString()))
    }

    // Any other id is ignored, so OLDPARENTID keeps the last of 2, 5 or 19 passed in.
    fun storeOldParentId(parentId: Int) {
        if (parentId == 2 || parentId == 5 || parentId == 19) {
            OLDPARENTID = parentId
        }

    }

}
