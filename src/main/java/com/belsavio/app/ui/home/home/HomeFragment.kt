/*
 * Runs the home screen: category tiles that open the sub-category screen or search, and a
 * two-column grid of recent ads loaded from the home view model 15 at a time. getRecentAds resets
 * paging and rebuilds the grid through updateUi. RecentAdScrollListener then reads and writes the
 * public paging fields and calls loadNextPage to append later pages to the same adapter. Both
 * loads run on the IO scheduler, deliver on the main thread and pass their disposable to
 * subscribe. Failures turn the loading view into a retry prompt whose button starts a full reload.
 */
package com.belsavio.app.ui.home.home

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belsavio.app.R
import com.belsavio.app.app.App
import com.belsavio.app.base.BaseFragment
import com.belsavio.app.data.model.recentad.RecentItem
import com.belsavio.app.ui.details.SubDetailsFragment
import com.belsavio.app.ui.home.HomeActivity
import com.belsavio.app.ui.search.SearchActivity
import com.belsavio.app.ui.subcats.SubCatsActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class HomeFragment : BaseFragment(),OnStateChangeListener {
    /**
     * Reached through the companion listener. It does a full reload rather than a next page, so
     * the grid restarts at page 1 with whatever getStateId returns now.
     */
    override fun onStateChanged() {
        getRecentAds()
    }

    companion object {
        /**
         * Set to the current instance in onViewCreated, so a state change raised elsewhere reloads
         * this screen's ads; cleared again when that instance's view is destroyed.
         */
        var onStateChangeListener:OnStateChangeListener?=null

    }
    /**
     * Replaced by a new instance on every successful full reload, and null until the first one
     * succeeds. loadNextPage appends to whichever instance is current.
     */
    var adapter: RecentAdInfinityAdapter? = null
    private val PAGE_START = 1
    /**
     * Set true by RecentAdScrollListener just before a page request and set false when a page
     * response arrives. The scroll listener reads it through isLoading().
     */
    var isLoading = false
    /**
     * Set once a page comes back with no records. After that, loadMoreItems does nothing until
     * getRecentAds clears it.
     */
    var isLastPage = false
    /**
     * The page number sent with each request. getRecentAds resets it to 1, and loadMoreItems adds
     * one before each loadNextPage, so the first scroll-triggered request asks for page 2.
     */
    var currentPage = PAGE_START
    val homeViewModel = App.injectHomeViewModel()
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return setContentView(R.layout.home_view, inflater, container)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered before the first load, so a state change from here on reloads this instance.
        // onDestroyView undoes it.
        onStateChangeListener=this

        // getRecentAds calls requireView, which throws when no view exists, so it can only run
        // from this point on.
        getRecentAds()

        // Property and Jobs first show a bottom sheet with two choices. The other tiles open
        // SubCatsActivity directly with fixed pos and tabpos pairs.
        requireView().findViewById<RelativeLayout>(R.id.property_layout).setOnClickListener(PropertyClickListener(this))
        requireView().findViewById<RelativeLayout>(R.id.jobs_layout).setOnClickListener(JobsClickListener(this))
        requireView().findViewById<RelativeLayout>(R.id.motors_layout).setOnClickListener {
            openSubCatsActivity(2,0)
        }
        requireView().findViewById<RelativeLayout>(R.id.classifieds_layout).setOnClickListener {
            openSubCatsActivity(3,1)
        }
        requireView().findViewById<RelativeLayout>(R.id.community_layout).setOnClickListener {
            openSubCatsActivity(4,5)
        }

        // The search tile and the search field both start SearchActivity with no extras.
        requireView().findViewById<RelativeLayout>(R.id.search_layout).setOnClickListener {
                val intent = Intent(activity, SearchActivity::class.java)
                startActivity(intent)
        }
        requireView().findViewById<RelativeLayout>(R.id.search_edt).setOnClickListener {
            val intent = Intent(activity, SearchActivity::class.java)
            startActivity(intent)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The field is cleared only while it still points at this instance, so a newer instance
        // that registered itself in the meantime stays registered.
        if (onStateChangeListener == this) onStateChangeListener = null
    }
    /**
     * "tabpos" is put only when tabPos is non-null. A null leaves the extra absent from the
     * intent.
     */
    fun openSubCatsActivity(pos:Int,tabPos:Int?=null){
        val intent = Intent(activity, SubCatsActivity::class.java)
        intent.putExtra("pos", pos)
        if (tabPos!=null){
            intent.putExtra("tabpos", tabPos)
        }
        startActivity(intent)
    }
    /**
     * Full reload: paging restarts at page 1 with the paging flags cleared, and on success the
     * grid is rebuilt with the first 15 ads for the current state id.
     */
    fun getRecentAds() {
        currentPage = PAGE_START
        isLastPage = false
        isLoading = false
        // Shown before the request. Success hides it, and failure leaves it visible and lets
        // showError switch it to retry mode.
        val loading_view: RelativeLayout = requireView().findViewById(R.id.loading_view)
        loading_view.setVisibility(View.VISIBLE)
        // Asks for the first 15 ads, using the state id read at the moment of the call.
        val recentDataApi = homeViewModel.callRecentAds(15, currentPage,homeViewModel.getStateId())
        val disposable = recentDataApi.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                { recentData ->
                    if (recentData.error == null) {
                        // The callback runs on the main thread because of observeOn, so the view
                        // can be changed here.
                        val loading_view: RelativeLayout = requireView().findViewById(R.id.loading_view)
                        loading_view.setVisibility(View.GONE)
                        // The records may be null, and they are passed on unchanged.
                        updateUi(recentData.recentAd?.records)

                    } else {
                        toaster.show(recentData.message)
                        showError(recentData.message)
                    }
                },
                { throwable -> Log.w("TAG", throwable)
                    toaster.show(throwable.localizedMessage)
                    showError(throwable.localizedMessage)
                })
        this.subscribe(disposable)
    }

    /**
     * Builds a fresh adapter and a two-column vertical grid on every full reload, so any items
     * appended by earlier pages are dropped.
     */
    private fun updateUi(list: List<RecentItem>?) {
        adapter = RecentAdInfinityAdapter(list as java.util.ArrayList<RecentItem>?, activity?.applicationContext)
        val recycler_recentad: RecyclerView = requireView().findViewById(R.id.recycler_recentad)
        recycler_recentad.adapter = adapter
        val gridLayoutManager = GridLayoutManager(activity?.applicationContext, 2, RecyclerView.VERTICAL, false)
        recycler_recentad.layoutManager = gridLayoutManager
        // The listeners of an earlier reload go, so each scroll is handled once.
        recycler_recentad.clearOnScrollListeners()
        // The same GridLayoutManager fills both constructor arguments, since GridLayoutManager
        // extends LinearLayoutManager.
        requireView().findViewById<RecyclerView>(R.id.recycler_recentad).addOnScrollListener(RecentAdScrollListener(this, gridLayoutManager, gridLayoutManager))
        // The clicked item's id is sent as an Int extra named POST_ID.
        adapter?.onItemClick = {
            val intent = Intent(context, SubDetailsFragment::class.java)
            intent.putExtra("POST_ID", it.id?.toInt())
            startActivity(intent) }
        // Passes every scroll delta on to HomeActivity. The cast needs the host activity to be a
        // HomeActivity. The next reload's clearOnScrollListeners removes this listener too, so
        // only one copy is ever attached.
        requireView().findViewById<RecyclerView>(R.id.recycler_recentad).addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                (activity as HomeActivity).scrollStateChanged(recyclerView,dx,dy)
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }
        })
    }
    /**
     * Turns the loading view into a retry prompt. Each call sets a new click handler on the button
     * and replaces the old one.
     */
    private fun showError(errorMessage: String) {
        toaster.show(errorMessage)
        val progress_load: ProgressBar = requireView().findViewById(R.id.progress_load)
        progress_load.visibility = View.GONE
        val retry_button: ImageView = requireView().findViewById(R.id.retry_button)
        retry_button.visibility = View.VISIBLE
        val loading_text: TextView = requireView().findViewById(R.id.loading_text)
        loading_text.text = "Retry"
        requireView().findViewById<ImageView>(R.id.retry_button).setOnClickListener{
            val progress_load: ProgressBar = requireView().findViewById(R.id.progress_load)
            progress_load.visibility = View.VISIBLE
            val retry_button: ImageView =  requireView().findViewById(R.id.retry_button)
            retry_button.visibility = View.GONE
            val loading_text: TextView = requireView().findViewById(R.id.loading_text)
            loading_text.text = "Loading.."
            // A retry always runs a full reload, so a failed next page also brings the grid back
            // to page 1.
            getRecentAds()
        }
    }

    fun loadNextPage() {
        // The footer is added before the request and removed first thing on success and on
        // failure.
        adapter?.addLoadingFooter()
        // Uses currentPage as loadMoreItems already advanced it, for example 3 on the second
        // scroll-triggered load.
        val recentDataCall = homeViewModel.callRecentAds(15, currentPage, homeViewModel.getStateId())
        val disposable = recentDataCall.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                { recentData ->
                    isLoading = false
                    adapter?.removeLoadingFooter()
                    if (recentData.error == null) {
                        val recentAd = recentData.recentAd
                        // A non-empty page is appended to the existing items. Zero or no records
                        // means the end of the list.
                        if ((recentAd?.records?.size ?: 0) > 0) {
                            adapter?.addAll(recentData.recentAd?.records as java.util.ArrayList<RecentItem>?)
                        } else isLastPage = true
                    } else {
                        toaster.show(recentData.message)
                        // A failed next page uses the same retry prompt as a failed first load.
                        showError(recentData.message)
                    }
                },
                { throwable -> adapter?.removeLoadingFooter()
                    Log.w("TAG", throwable)
                    toaster.show(throwable.localizedMessage)
                    showError(throwable.localizedMessage)
                })
        this.subscribe(disposable)
    }
}
