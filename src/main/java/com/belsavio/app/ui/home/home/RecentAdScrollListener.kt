/*
 * Connects PaginationScrollListener to HomeFragment's paging state. Both query methods return the
 * fragment's own flags, and loadMoreItems moves to the next page and starts the request.
 */
package com.belsavio.app.ui.home.home

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.belsavio.app.utils.PaginationScrollListener

class RecentAdScrollListener(private val fragment:HomeFragment,private val manager:GridLayoutManager,
                             layoutManager: LinearLayoutManager
                            ) : PaginationScrollListener(layoutManager){
    override fun isLastPage(): Boolean {
        return fragment.isLastPage
    }

    override fun isLoading(): Boolean {
        return fragment.isLoading
    }

    override fun loadMoreItems() {
        if (!fragment.isLastPage){
            // isLoading is set true before the page number is raised, so the flag is already on
            // when loadNextPage starts.
            fragment.isLoading = true
            fragment.currentPage+=1
            fragment.loadNextPage()
        }
    }

}
