/*
 * Shows the ads of one category in a two-column grid that loads more pages as the user scrolls,
 * with that category's sub-categories as tappable tiles in an expandable panel above it.
 * onViewCreated reads the id and title that newInstance stored, then starts two separate Rx
 * requests through the shared view model: the first page of ads and the sub-category list. Tapping
 * a tile repeats both requests for that tile's id. Each first-page load therefore resets adsCatId,
 * currentPage, isLastPage and isLoading, which the scroll listener and loadNextPage then read and
 * change. Request failures go to showError, whose retry button reloads ads for the id in the
 * arguments.
 */
package com.belsavio.app.ui.subcats

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.belsavio.app.R
import com.belsavio.app.app.App
import com.belsavio.app.base.BaseFragment
import com.belsavio.app.data.model.recentad.RecentItem
import com.belsavio.app.ui.details.SubDetailsFragment
import com.belsavio.app.ui.home.home.RecentAdInfinityAdapter
import com.belsavio.app.utils.PaginationScrollListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.HashMap

import kotlinx.android.synthetic.main.subaditem_fragment.view.*

class SubItemsFragment : BaseFragment() {

    companion object {
        /**
         * Both values are stored as strings. onViewCreated parses CAT_ID with toInt, so it must be
         * a numeric string. A null id reaches callGetAdsApi, which throws when it builds the
         * request.
         */
        fun newInstance(catId: String?, title: String?): SubItemsFragment {
            val f = SubItemsFragment()
            val args = Bundle()
            args.putString("CAT_ID", catId)
            args.putString("TITLE", title)
            f.arguments = args
            return f
        }
    }

    // Replaced by a new adapter on every updateUi call; loadNextPage appends to whichever adapter
    // is current.
    var adapter: RecentAdInfinityAdapter? = null
    // isLastPage and isLoading are the paging state the scroll listener reads. loadMoreItems sets
    // isLoading, and a successful page result clears it.
    var isLastPage=false
    var isLoading = false
    val EXTRA_REVEAL_CENTER_PADDING = 40
    val subCatsViewModel = App.injectSubCatsViewModel()
    var catPostHashMap = HashMap<Int, Int>()
    // Pages are numbered from 1. currentPage holds the page most recently requested, so the first
    // scroll after a load asks for page 2.
    private val PAGE_START = 1
    var currentPage = PAGE_START
    // The category whose ads are shown; later pages are fetched for it.
    var adsCatId = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        return setContentView(R.layout.subaditem_fragment, inflater, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The back arrow hands the tap to the host activity's back handling.
        requireView().toolbar.navigationIcon = resources.getDrawable(R.drawable.ic_chevron_left_white_24dp)
        requireView().toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                activity?.onBackPressed()
            }
        })
        // Html.fromHtml renders any markup or entities in the title instead of showing them
        // literally.
        requireView().title_cat.setText(Html.fromHtml(arguments?.getString("TITLE")))

        // The state id is read from the view model on each request, not stored in the fragment.
        callGetAdsApi(arguments?.getString("CAT_ID")?.toInt(),subCatsViewModel.getStateId())

        val parent_id = arguments?.getString("CAT_ID")?.toInt() ?: 0
        // Sub-categories load independently of the ads; the two results can arrive in either order
        // and update different views.
        getSubCategories(parent_id)

    }

    // Starts a fresh first-page load of 15 ads. Paging state is reset before the request, so a
    // later scroll continues from page 1 of this category and not the previous one.
    internal fun callGetAdsApi(catId: Int?, stateId: Int?) {
        requireView().loading_view.visibility = View.VISIBLE
        adsCatId = catId ?: 0
        currentPage = PAGE_START
        isLastPage = false
        isLoading = false
        subscribe(
            subCatsViewModel.callGetAdsApi(
                catId = catId ?: throw NullPointerException(),
                stateId = stateId,
                limit = 15,
                page = PAGE_START
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { homeFeeds ->
                        if (homeFeeds.error == null) {
                            requireView().loading_view.visibility = View.GONE
                            // updateUi builds a new adapter, so the previous category's ads are
                            // dropped rather than merged.
                            updateUi(homeFeeds.recentAd?.records)
                            // A null or empty record list counts as empty and shows the
                            // empty-state text.
                            if ((homeFeeds.recentAd?.records?.size ?: 0) > 0) {
                                requireView().empty_text_ads.visibility = View.GONE
                            } else {
                                requireView().empty_text_ads.visibility = View.VISIBLE
                            }
                        } else {
                            // On an error response loading_view stays visible, and showError swaps
                            // the progress indicator for a retry button.
                            toaster.show(homeFeeds.message)
                            showError(homeFeeds.message)
                        }
                    },
                    { error ->
                        Log.w("TAG", error)
                        toaster.show(error.localizedMessage)
                        showError(error.localizedMessage)
                    }
                )
        )
    }

    // Fills grid_sub_items with rows of tiles for the children of the given id. It does not clear
    // the grid itself; the tile click handlers do that.
    fun getSubCategories(product_id:Int){
        subscribe(
            subCatsViewModel.callGetCategories(product_id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { categoriesNav ->
                        if (categoriesNav.error == null) {
                            try {
                                // Sub-categories are laid out two per row
                                var linearLayout: LinearLayout? = null
                                // rowCounter alternates between 0 and 1. At 0 a new row is created
                                // with the first tile; at 1 the second tile joins that row and the
                                // counter resets. For example, 5 records give rows [0,1], [2,3],
                                // [4].
                                var rowCounter = 0
                                for (position in 0 until (categoriesNav.category?.records?.size ?: 0)) {
                                    if (rowCounter == 0 || rowCounter == 1) {
                                        if (rowCounter == 0) {
                                            linearLayout = LinearLayout(context)
                                            linearLayout.layoutParams = LinearLayout.LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT,
                                                ViewGroup.LayoutParams.WRAP_CONTENT
                                            )
                                            linearLayout.orientation = LinearLayout.HORIZONTAL
                                            val textView = TextView(context)
                                            // Zero width with weight 1 makes the tiles in a row
                                            // share its width equally. A lone tile in a last row
                                            // takes the whole width.
                                            val params =
                                                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
                                            params.setMargins(2, 2, 2, 2)
                                            textView.layoutParams = params
                                            textView.setPadding(25, 25, 25, 25)
                                            textView.setText(categoriesNav.category?.records?.get(position)?.title)
                                            // The tag carries the record id for the click handler,
                                            // which parses tag.toString(). A null id becomes the
                                            // text "null" and throws NumberFormatException on tap.
                                            textView.tag = categoriesNav.category?.records?.get(position)?.id
                                            textView.setBackgroundColor(Color.parseColor("#EDEDED"))
                                            textView.setOnClickListener(object : View.OnClickListener {
                                                override fun onClick(view: View) {
                                                    // A tap moves into this sub-category: it reloads the
                                                    // ads, requests its own children and shows its title
                                                    // in place of the current one.
                                                    callGetAdsApi(
                                                        catId = textView.tag.toString().toInt(),
                                                        stateId = subCatsViewModel.getStateId()
                                                    )
                                                    getSubCategories(textView.tag.toString().toInt())
                                                    requireView().title_cat.setText(
                                                        Html.fromHtml(
                                                            textView.text.toString()
                                                        )
                                                    )
                                                    requireView().expandableLayout.toggle()
                                                    // This runs before the new sub-category result can
                                                    // be delivered, because observeOn posts that result
                                                    // to the main thread after this handler returns. The
                                                    // old tiles are therefore gone before the new ones
                                                    // are added.
                                                    requireView().grid_sub_items.removeAllViews()
                                                    requireView().down_arrow.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp)
                                                }
                                            })
                                            linearLayout.addView(textView)
                                            requireView().grid_sub_items.addView(linearLayout)
                                            rowCounter++
                                        } else if (rowCounter == 1) {
                                            // The row was created and added to the grid at the
                                            // previous position, so adding this tile shows it
                                            // right away.
                                            val textView = TextView(context)
                                            val params = LinearLayout.LayoutParams(
                                                0,
                                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                                1.0f
                                            )
                                            params.setMargins(2, 2, 2, 2)
                                            textView.layoutParams = params
                                            textView.setPadding(25, 25, 25, 25)
                                            textView.setText(categoriesNav.category?.records?.get(position)?.title)
                                            textView.tag = categoriesNav.category?.records?.get(position)?.id
                                            textView.setBackgroundColor(Color.parseColor("#EDEDED"))
                                            textView.setOnClickListener(object : View.OnClickListener {
                                                override fun onClick(view: View) {
                                                    callGetAdsApi(
                                                        catId = textView.tag.toString().toInt(),
                                                        stateId = subCatsViewModel.getStateId()
                                                    )
                                                    getSubCategories(textView.tag.toString().toInt())
                                                    requireView().title_cat.setText(
                                                        Html.fromHtml(
                                                            textView.text.toString()
                                                        )
                                                    )
                                                    requireView().expandableLayout.toggle()
                                                    requireView().grid_sub_items.removeAllViews()
                                                    requireView().down_arrow.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp)
                                                }
                                            })
                                            linearLayout?.addView(textView)
                                            rowCounter = 0
                                        }
                                    }
                                }


                                // Re-set on every successful load. setOnClickListener replaces the
                                // earlier listener, so one tap toggles the panel once. The arrow
                                // is chosen from isExpanded after the toggle.
                                requireView().exp_toggle_btn.setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(v: View) {
                                        requireView().expandableLayout.toggle()
                                        if (requireView().expandableLayout.isExpanded) {
                                            requireView().down_arrow.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp)
                                        } else {
                                            requireView().down_arrow.setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp)
                                        }
                                    }
                                })
                            } catch (e: Exception) {
                                // Any exception while building tiles is only printed. Tiles and
                                // rows added before the failure stay in the grid.
                                e.printStackTrace()
                            }
                        } else {
                            // A message containing this text is treated as having no
                            // sub-categories: the toggle button is hidden and no error is shown.
                            if (categoriesNav.message.contains("No products found")) {
                                requireView().exp_toggle_btn.visibility = View.GONE
                            } else {
                                showError(categoriesNav.message)
                            }
                        }
                    },
                    { error ->
                        Log.w("TAG", error)
                        toaster.show(error.localizedMessage)
                        showError(error.localizedMessage)
                    })
        )
    }


    private fun filterAds(position: Int, ads: List<RecentItem>?) {
        val newAds = ArrayList<RecentItem>()
        ads?.forEach {
            if (catPostHashMap[position] == it?.id?.toInt()) {

                newAds.add(it)
            }
        }

        updateUi(newAds)
    }

    private fun updateUi(records: List<RecentItem>?) {
        // The cast requires the list to be an ArrayList or null; any other List type throws
        // ClassCastException here.
        adapter = RecentAdInfinityAdapter(records as ArrayList<RecentItem>?,activity)
        requireView().findViewById<RecyclerView>(R.id.recycler_item).adapter = adapter
        // Two columns that scroll vertically. The pagination listener below uses this same manager
        // to track scroll position.
        var gridLayoutManager = GridLayoutManager(activity?.applicationContext, 2,RecyclerView.VERTICAL,false)
        requireView().findViewById<RecyclerView>(R.id.recycler_item).layoutManager = gridLayoutManager
        // The listener of an earlier load goes, so only this one pages.
        requireView().findViewById<RecyclerView>(R.id.recycler_item).clearOnScrollListeners()

        requireView().findViewById<RecyclerView>(R.id.recycler_item).addOnScrollListener(object :PaginationScrollListener(gridLayoutManager){
            // These overrides give the listener the fragment's current paging flags, not copies
            // taken when the listener was created.
            override fun isLastPage(): Boolean = this@SubItemsFragment.isLastPage

            override fun isLoading(): Boolean = this@SubItemsFragment.isLoading

            override fun loadMoreItems() {
                // Once a page comes back empty, further scrolling sends no more requests until
                // callGetAdsApi resets the flag.
                if (!this@SubItemsFragment.isLastPage) {
                    this@SubItemsFragment.isLoading = true
                    // The page number goes up before the request. After the first load (page 1),
                    // the first call asks for page 2.
                    currentPage +=1

                    loadNextPage()
                }
            }
        })

        adapter?.onItemClick = {
            val intent = Intent(context,SubDetailsFragment::class.java)
            intent.putExtra("POST_ID",it.id?.toInt())
            startActivity(intent)
        }
    }

    // Uses adsCatId and currentPage, which callGetAdsApi and loadMoreItems set. The loading footer
    // is added before the request and removed on both success and failure.
    fun loadNextPage(){
        adapter?.addLoadingFooter()
        subscribe(
            subCatsViewModel.callGetAdsApi(
                catId = adsCatId,
                stateId = subCatsViewModel.getStateId(),
                limit = 15,
                page = currentPage
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { homeFeeds ->
                        isLoading = false
                        adapter?.removeLoadingFooter()
                        // A response carrying an error adds nothing and leaves isLastPage false.
                        if (homeFeeds.error == null) {
                            if ((homeFeeds.recentAd?.records?.size ?: 0) > 0) {
                                // New records are appended after the ads already shown.
                                adapter?.addAll(homeFeeds.recentAd?.records as ArrayList<RecentItem>?)
                            }else{
                                // An empty or missing page marks the end. After that,
                                // loadMoreItems does nothing until the next load.
                                isLastPage = true
                            }
                        }
                    },
                    { error ->
                        adapter?.removeLoadingFooter()
                        // A failed page request goes through the same error display as a failed
                        // first load.
                        Log.w("TAG", error)
                        toaster.show(error.localizedMessage)
                        showError(error.localizedMessage)
                    }
                )
        )
    }

    // Puts the loading area into retry mode. The retry tap restores the progress indicator and
    // text and requests page 1 again.
    internal fun showError(message: String){
        toaster.show(message)
        requireView().progress_load.visibility = View.GONE
        requireView().retry_button.visibility = View.VISIBLE
        // The label reads "Retry" while the button is shown, and goes back to "Loading.." when it
        // is tapped.
        requireView().loading_text.text = "Retry"
        requireView().retry_button.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                requireView().progress_load.visibility = View.VISIBLE
                requireView().retry_button.visibility = View.GONE
                requireView().loading_text.text = "Loading.."
                // Retry reloads the category id from the arguments, not adsCatId. After a tile tap
                // it therefore returns to the starting category, and it does not reload
                // sub-categories.
                callGetAdsApi(arguments?.getString("CAT_ID")?.toInt(),subCatsViewModel.getStateId())
            }
        })
    }

}
