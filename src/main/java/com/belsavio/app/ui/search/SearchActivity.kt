/*
 * Runs a paged ad search screen. Categories load into a spinner on open, and a search needs both
 * text and a chosen category. The first page replaces the grid's adapter, and a scroll listener
 * then adds later pages to it, coordinated through the shared isLoading, isLastPage and
 * currentPage fields. Each request runs on the io scheduler and reports back on the main thread
 * through subscribe. Failures show a retry button whose action defaults to repeating the search.
 */
package com.belsavio.app.ui.search

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager

import com.belsavio.app.R
import com.belsavio.app.app.App
import com.belsavio.app.base.BaseActivity
import com.belsavio.app.data.model.cats.RecordsItem
import com.belsavio.app.data.model.recentad.RecentItem
import com.belsavio.app.ui.details.SubDetailsFragment
import com.belsavio.app.utils.PaginationScrollListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_search.*

class SearchActivity : BaseActivity() {

    val subCatsViewModel = App.injectSubCatsViewModel()
    var adapter: SearchAdInfinityAdapter? = null
    var imageArr = ArrayList<String>()
    // Ids sit one index behind catArrName, whose index 0 is the placeholder, so spinner index 3
    // reads catArrId[2].
    var catArrId = ArrayList<String?>()
    var catArrName = ArrayList<String?>()

    //pagination
    var isLoading = false
    var isLastPage = false
    private val PAGE_START = 1
    var currentPage = PAGE_START
    // This is the category of the current search, reused by later pages and by retries. It becomes
    // 0 when the chosen id is null.
    var searchCatId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        toolbar.navigationIcon = resources.getDrawable(R.drawable.ic_arrow_back_black_24dp)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        getCategories(0)

        search_icon.setOnClickListener {
            val searchText = seach_edt_text.text.toString()
            if (searchText.isNotEmpty()) {
                // Index 0 is the placeholder entry, so it counts as no category chosen.
                if (cat_spinner.selectedIndex != 0) {
                    // A new search restarts paging, and the first request below always asks for
                    // page 1 with 20 items. Its category holds for the pages and retries after it.
                    currentPage = PAGE_START
                    isLastPage = false
                    isLoading = false
                    searchCatId = this.catArrId.get(cat_spinner.selectedIndex - 1)?.toInt() ?: 0
                    callSearchApi(searchText.trim())
                } else {
                    toaster.show("Select category")
                }
            } else {
                toaster.show("Field Required")
            }
        }
        // Any editor action runs the same checks as tapping the search icon, and the listener
        // always reports the action as handled.
        seach_edt_text.setOnEditorActionListener { v, actionId, event ->
            search_icon.callOnClick()
            true
        }
    }

    private fun callSearchApi(searchText: String) {
        hideKeyboard()
        loading_view.visibility = View.VISIBLE
        recycler_search.visibility = View.INVISIBLE
        val search = subCatsViewModel.callSearchApi(
                searchText,
                searchCatId,
                PAGE_START,
                20
        )

        subscribe(search.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    // A response with a non-null error hides the loader and shows the empty text.
                    // The grid stays invisible and keeps its earlier adapter.
                    if (it.error == null) {

                        empty_text.visibility = View.GONE
                        loading_view.visibility = View.GONE
                        recycler_search.visibility = View.VISIBLE

                        updateUi(it.recentAd?.records)
                    } else {
                        loading_view.visibility = View.GONE
                        empty_text.visibility = View.VISIBLE
                    }
                }, Consumer {
                    // loading_view is not hidden on this path; showError only switches
                    // progress_load and loading_text to the retry state.
                    Log.w("TAG", it)
                    toaster.show(it.localizedMessage)
                    showError(it.localizedMessage)
                }))
    }

    private fun updateUi(records: List<RecentItem>?) {

        // Each first page builds a new adapter and a new two-column grid, so rows from an earlier
        // search are dropped.
        adapter = SearchAdInfinityAdapter(records as ArrayList<RecentItem>?, applicationContext)
        recycler_search.adapter = adapter

        val gridLayoutManager = GridLayoutManager(applicationContext, 2, GridLayoutManager.VERTICAL, false)
        recycler_search.layoutManager = gridLayoutManager
        // The listener of an earlier search goes, so only this one pages.
        recycler_search.clearOnScrollListeners()

        recycler_search.addOnScrollListener(object : PaginationScrollListener(gridLayoutManager) {
            override fun loadMoreItems() {
                // isLoading is set before the request and cleared when a page arrives; the
                // listener reads both flags through the overrides below. After a search,
                // currentPage is 1, so the first scroll to the end asks for page 2.
                if (!isLastPage) {
                    isLoading = true
                    currentPage++
                    loadNextPage()
                }
            }

            override fun isLastPage(): Boolean {
                return isLastPage
            }

            override fun isLoading(): Boolean {
                return isLoading
            }
        })



        // A tap starts SubDetailsFragment with the item's id, as an Int, under the POST_ID key.
        adapter?.onItemClick = {
            val intent = Intent(this@SearchActivity, SubDetailsFragment::class.java)
            intent.putExtra("POST_ID", it.id?.toInt())
            startActivity(intent)
        }

    }

    fun loadNextPage() {
        // The footer is removed on both the success and the error path, so it never outlives a
        // response.
        adapter?.addLoadingFooter()
        // Query text is read again at scroll time, so edits made after the first search change
        // later pages; the category stays the search's.
        subscribe(subCatsViewModel.callSearchApi(
                seach_edt_text.text.toString().trim(),
                searchCatId,
                currentPage,
                20
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    isLoading = false
                    adapter?.removeLoadingFooter()
                    // A page carrying an error leaves isLastPage unchanged, so the next scroll
                    // asks for the following page number.
                    if (it.error == null) {
                        if ((it.recentAd?.records?.size ?: 0) > 0) {
                            adapter?.addAll(it.recentAd?.records as ArrayList<RecentItem>?)
                        } else {
                            // An empty or missing page is the only signal that paging is done.
                            // After it, loadMoreItems requests again only for a new search.
                            isLastPage = true
                        }
                    }
                }, Consumer {
                    adapter?.removeLoadingFooter()
                    Log.w("TAG", it)
                    toaster.show(it.localizedMessage)
                    showError(it.localizedMessage)
                }))
    }


    // The default retry sends the first page again with the current text; getCategories passes its
    // own lambda to reload the categories instead.
    private fun showError(message: String, retry: () -> Unit = { callSearchApi(seach_edt_text.text.toString().trim()) }) {
        toaster.show(message)
        progress_load.visibility = View.GONE
        retry_button.visibility = View.VISIBLE
        loading_text.text = "Retry"
        // Retry re-sends the search with the current text and the search's category, or what the
        // caller gives, such as reloading the categories.
        retry_button.setOnClickListener {
            progress_load.visibility = View.VISIBLE
            retry_button.visibility = View.GONE
            loading_text.text = "Loading.."
            retry()
        }
    }

    // productId goes straight to callGetCategories, and onCreate asks with 0.
    fun getCategories(productId: Int) {
        cat_load_progress.visibility = View.VISIBLE
        val cate = subCatsViewModel.callGetCategories(
                productId
        )
        subscribe(cate.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    if (it.error == null) {
                        cat_load_progress.visibility = View.GONE
                        updateCategories(it.category?.records)
                    } else {
                        toaster.show(it.message)
                        showError(it.message) { getCategories(productId) }
                    }
                }, Consumer {
                    Log.w("TAG", it)
                    toaster.show(it.localizedMessage)
                    showError(it.localizedMessage) { getCategories(productId) }
                }))
    }

    // Both lists are replaced rather than appended to, so a category reload does not duplicate
    // entries. A null records list leaves them empty, and the spinner then gets no placeholder.
    private fun updateCategories(records: List<RecordsItem?>?) {
        catArrId = ArrayList()
        catArrName = ArrayList()
        records?.let { list ->
            catArrName.add("--- Select Category ---")
            for (k in list.indices) {
                // The match ignores case. Skipping an item drops both its id and its name, which
                // keeps the two lists aligned. A null item has a null title, which matches neither
                // string, so its null id and name are kept.
                if (!list[k]?.title.equals("Property for Rent", true) && !list[k]?.title.equals("Jobs Wanted", true)) {
                    catArrId.add(list[k]?.id)
                    catArrName.add(list[k]?.title)
                }
            }
        }
        cat_spinner.setItems(catArrName)
    }
}
