/*
 * Shows one category's subcategories as a list inside a tab. onViewCreated reads the numeric id
 * from the "CAT_ID" argument that newInstance stores, and getCategories fetches that category
 * through the view model on an IO thread, then handles the result on the main thread. A response
 * without an error passes its records to updateUi, which builds the adapter. Errors and stream
 * failures go to showError, whose retry button calls getCategories again. Item clicks are passed
 * up to the hosting SubCatsActivity.
 */
package com.belsavio.app.ui.subcats

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.belsavio.app.R
import com.belsavio.app.app.App
import com.belsavio.app.base.BaseFragment
import com.belsavio.app.data.model.cats.RecordsItem
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.subcats_fragment.view.*

class SubCatFragment : BaseFragment() {

    val subCatsViewModel: SubCatsViewModel = App.injectSubCatsViewModel()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = setContentView(R.layout.subcats_fragment, inflater, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The id arrives as a string and is parsed here. A non-numeric value makes toInt throw,
        // and a missing argument gives null, which getCategories cannot accept.
        val catId = arguments?.getString("CAT_ID")?.toInt()

        getCategories(catId)

    }

    fun getCategories(productId: Int?) {

        // The loading view is hidden on success or for an empty category; on failure it stays up
        // and showError turns it into a retry prompt.
        requireView().loading_view.visibility = View.VISIBLE

        // productId must be non-null, or the !! throws before any request is made.
        subscribe(subCatsViewModel.callGetCategories(productId!!)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    if (it.error == null) {
                        requireView().loading_view.visibility = View.GONE

                        updateUi(it.category?.records)
                    } else if (it.message != "No products found.") {
                        // An empty category is not reported as an error
                        toaster.show(it.message)
                        showError(it.message)
                    } else {
                        requireView().loading_view.visibility = View.GONE
                    }


                },
                {
                    // Network or parsing failures land here rather than in the response's error
                    // field, and they take the same retry path.
                    Log.w("TAG", it)
                    toaster.show(it.localizedMessage)
                    showError(it.localizedMessage)
                }
            )
        )
    }

    private fun updateUi(records: List<RecordsItem?>?) {
        val itemAdapter = SubCatAdapter(records, getActivity())

        requireView().recycler_subcat.setAdapter(itemAdapter)

        val mLayoutManager = LinearLayoutManager(activity)

        requireView().recycler_subcat!!.layoutManager = mLayoutManager


        // The host activity must be SubCatsActivity, or the cast throws on the first click. The
        // item's string id is parsed to Int for the items screen.
        itemAdapter.onItemClick = { item ->
            (activity as SubCatsActivity).showItemsFragment(item.id?.toInt(), item.title)
        }

    }


    companion object {
        fun newInstance(pos: Int, catId: String?) =
            SubCatFragment().apply {
                // These keys must match the ones read in onViewCreated and showError.
                arguments = Bundle().apply {
                    putString("CAT_ID", catId)
                    putInt("POS", pos)
                }
            }
    }


    private fun showError(message: String) {
        toaster.show(message)

        requireView().progress_load.visibility = View.GONE
        requireView().retry_button.visibility = View.VISIBLE
        requireView().loading_text.text = "Retry"
        requireView().retry_button.setOnClickListener {
            requireView().progress_load.visibility = View.VISIBLE
            requireView().retry_button.visibility = View.GONE
            requireView().loading_text.text = "Loading.."
            // Unlike the first load, a missing id here falls back to 0 instead of throwing.
            getCategories(arguments?.getString("CAT_ID")?.toInt() ?: 0)
        }
    }
}
