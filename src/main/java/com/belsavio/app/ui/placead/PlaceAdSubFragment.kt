/*
 * Shows one level of categories while placing an ad. It loads the children of its parent id, lays
 * them out in a two-column grid, and on a tap pushes another instance of itself for the tapped id.
 * The id travels through newInstance into the arguments and is read back in onViewCreated. From
 * there it goes to getSubCategories, which either fills the grid, opens the form fragment when the
 * server reports no products, or shows a retry view. Each tap also updates counters and lists on
 * PlaceAdActivity and ids in the view model, which later screens read.
 */
package com.belsavio.app.ui.placead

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
import com.belsavio.app.data.model.cats.RecordsItem

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class PlaceAdSubFragment : BaseFragment() {

    companion object {
        /**
         * Shared by every instance: the latest id handed to newInstance, or the one the activity
         * restores on back. Each instance loads, retries and stores with its own id, kept in its
         * arguments.
         */
        var PARENTID:String = ""

        fun newInstance(subCatId: Int?): PlaceAdSubFragment {
            val fragment = PlaceAdSubFragment()
            val args = Bundle()
            fragment.arguments = args
            // The id goes into the arguments bundle, which survives recreation, and into the shared
            // field. A null subCatId becomes "null", and toInt then throws.
            args.putString("PARENTID", subCatId.toString())
            PARENTID = subCatId.toString()
            return fragment
        }
    }

    /**
     * The view model comes from App when the fragment is constructed. Ids stored in it on a tap
     * are read back when the form fragment is opened.
     */
    val placeAdViewModel: PlaceAdViewModel = App.injectPlaceAdViewModel()

    /** This instance's parent id, as handed to newInstance. */
    private val parentId: String get() = requireArguments().getString("PARENTID")!!

    /*************************************************
     *                   Lifecycle                   *
     *************************************************/

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = setContentView(R.layout.place_ad_fragment, inflater, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Loading starts here and not in onCreateView because getSubCategories looks up views
        // through requireView.
        getSubCategories(parentId.toInt())
    }

    private fun showSubFragment(subCatId: Int?) {
        // The view model's sub-category id is recorded only when the count is 1. For parent ids 5,
        // 2303, 2 and 45, the parent id is stored instead of the tapped id, and the activity is
        // also told to keep it.
        if (PlaceAdActivity.catCount == 1){
            if (parentId != "5" && parentId != "2303" && parentId != "2" && parentId != "45" ) placeAdViewModel.setPlaceAdSubCatId(subCatId) else {
                placeAdViewModel.setPlaceAdSubCatId(parentId.toInt())
                (activity as PlaceAdActivity).storeOldParentId(parentId.toInt())
            }
        }
        val ft = activity?.supportFragmentManager?.beginTransaction()
        // Using add rather than replace keeps this level underneath the new one. The back stack
        // entry lets back return to it.
        ft?.add(R.id.container_ad, PlaceAdSubFragment.newInstance(subCatId))
        ft?.addToBackStack("PlaceAdSubFragment")
        ft?.commit()
    }

    private fun showFormFragment(catId: Int?) {
        val ft = activity?.supportFragmentManager?.beginTransaction()
        ft?.add(R.id.container_ad,
            PlaceAdFormFragment.newInstance(catId)
        )
        ft?.addToBackStack("PlaceAdFormFragment")
        ft?.commit()
    }

    /*************************************************
     *                 API Request                   *
     *************************************************/

    fun getSubCategories(parentCatId: Int) {
        val loadingView = requireView().findViewById<RelativeLayout>(R.id.loading_view)
        loadingView.visibility = View.VISIBLE
        // The request runs on the io scheduler, and both callbacks run on the main thread, where
        // they touch views.
        subscribe(placeAdViewModel.callGetCategories(parentCatId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (it.error == null) {
                    val loadingView = requireView().findViewById<RelativeLayout>(R.id.loading_view)
                    loadingView.visibility = View.GONE
                    // Null records are dropped before the adapter sees them. If the category or
                    // its records are missing, null is passed through.
                    updateSubCats(it.category?.records?.filterNotNull())
                } else if (it.message.contains("No products found")){
                    activity?.supportFragmentManager?.popBackStack()
                    showFormFragment(placeAdViewModel.getPlaceAdSubCatId()?.toInt())
                } else showError(it.message)

            },
                {
                    Log.w("TAG", it)
                    toaster.show(it.localizedMessage)
                    showError(it.localizedMessage)
                }))
    }

    private fun updateSubCats(records: List<RecordsItem>?) {
        val adapter = PlaceAdSubAdapter(records, activity?.applicationContext)
        val subCatsRecycler: RecyclerView = requireView().findViewById(R.id.recycler_place_ad)
        subCatsRecycler.adapter = adapter

        val spanCount = 2
        val layoutManager = GridLayoutManager(activity, spanCount, GridLayoutManager.VERTICAL, false)
        val recyclerView: RecyclerView = requireView().findViewById(R.id.recycler_place_ad)
        recyclerView.layoutManager = layoutManager

        // Order matters here: showSubFragment runs before catCount++, so its count check sees the
        // value from before this tap.
        adapter.onItemClick = {
            PlaceAdActivity.allCats.add(it.id?.toString())
            placeAdViewModel.setApiCatId(it.id?.toInt())
            showSubFragment(it.id?.toInt())
            PlaceAdActivity.catCount++
            (activity as PlaceAdActivity).addKrumbs(it.title.toString())
        }
    }

    /*************************************************
     *                     Error                     *
     *************************************************/

    private fun showError(message: String) {
        // Turns the loading view into a retry control. The click listener is replaced on every
        // error, and a retry reloads using this instance's own id from its arguments.
        toaster.show(message)
        requireView().findViewById<ProgressBar>(R.id.progress_load).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.retry_button).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.loading_text).text = "Retry"
        requireView().findViewById<ImageView>(R.id.retry_button).setOnClickListener {
            requireView().findViewById<ProgressBar>(R.id.progress_load).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.retry_button).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.loading_text).text = "Loading.."
            getSubCategories(parentId.toInt())
        }
    }
}
