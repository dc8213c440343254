/*
 * Hosts a tabbed pager of subcategories, with one tab for each top-level category. onCreate
 * requests categories under parent id 0. On success, updateUi creates a SubCatFragment for each
 * record, registers it with its title in MyPagerAdapter and links the pager to the tab layout. Any
 * error shows a retry control that repeats the same request. Fragments call showItemsFragment,
 * which lays an items screen over the pager and records it on the back stack, so Back returns to
 * the tabs.
 */
package com.belsavio.app.ui.subcats

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.fragment.app.FragmentTransaction
import com.belsavio.app.R
import com.belsavio.app.app.App
import com.belsavio.app.base.BaseActivity
import com.belsavio.app.data.model.cats.RecordsItem
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_subcats.*

class SubCatsActivity : BaseActivity() {

    val subCatsViewModel: SubCatsViewModel = App.injectSubCatsViewModel()

    var titlesArr = ArrayList<String>()

    var isOTPGenerated = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_subcats)

        // Id 0 requests the top level, and each tab's fragment then loads its record's children by
        // that record's own id.
        getCategories(0)

        toolbar.navigationIcon = resources.getDrawable(R.drawable.ic_chevron_left_white_24dp)

        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    fun getCategories(productId: Int) {

        loading_view.visibility = View.VISIBLE

        subscribe(
            subCatsViewModel.callGetCategories(productId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        // Unlike the fragment, this treats every error message, including an empty
                        // result, as a failure to retry.
                        if (it.error == null) {

                            loading_view.visibility = View.GONE

                            updateUi(it.category?.records)
                        } else {
                            toaster.show(it.message)

                            showError(it.message)
                        }
                    },
                    {
                        Log.w("TAG", it)
                        toaster.show(it.localizedMessage)
                        showError(it.localizedMessage)
                    }
                )
        )
    }

    private fun updateUi(records: List<RecordsItem?>?) {
        val adapter: MyPagerAdapter = MyPagerAdapter(supportFragmentManager)

        // records and each title must be non-null, or the !! throws. A record with a null id still
        // gets a tab, but that fragment's getCategories then throws on the missing id.
        for (i in 0 until records!!.size) {
            val fragment = SubCatFragment.newInstance(i, records[i]?.id)
            adapter.add(fragment, records[i]?.title!!)

        }

        viewpager.adapter = adapter
        tabLayout.setupWithViewPager(
            viewpager
        )

        // Allowing as many offscreen pages as there are tabs keeps every tab's fragment alive, so
        // returning to a tab does not refetch. With 5 records the limit is 5, which covers all 4
        // other pages from any position.
        viewpager.offscreenPageLimit = records.size


        // A caller can preselect a tab by passing its index in the "tabpos" extra. Without it, the
        // pager stays on the first tab.
        intent.apply {
            val extras = this.extras
            if (extras != null && extras.containsKey("tabpos")) {
                (viewpager.setCurrentItem(this.extras?.getInt("tabpos") ?: 0))
            }
        }


    }

    // Keeps fragments and titles in two parallel lists indexed by page position. add must be
    // called for every page before the adapter is set on the pager, because getCount reads the
    // list size.
    inner class MyPagerAdapter(var fragmentManager: FragmentManager) :
        FragmentPagerAdapter(supportFragmentManager) {
        private val fragments = ArrayList<Fragment>()
        private val tabNames = ArrayList<String>()
        fun add(fragment: Fragment, title: String) {
            fragments.add(fragment)
            tabNames.add(title)
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getPageTitle(position: Int): CharSequence {
            return tabNames[position]
        }
    }

    private fun showError(message: String) {
        toaster.show(message)

        progress_load.visibility = View.GONE
        retry_button.visibility = View.VISIBLE
        loading_text.text = "Retry"
        retry_button.setOnClickListener {
            progress_load.visibility = View.VISIBLE
            retry_button.visibility = View.GONE
            loading_text.text = "Loading.."
            // Retry always repeats the top-level request with id 0.
            getCategories(0)
        }
    }

    fun showItemsFragment(parentId: Int?, title: String?) {

        val ft: FragmentTransaction = supportFragmentManager.beginTransaction()


        val fragment: Fragment = SubItemsFragment.newInstance(
            parentId.toString(),
            title
        )
        // add, unlike replace, leaves the pager in place underneath, and the back stack entry lets
        // Back remove this screen again.
        ft.add(R.id.container_subcat, fragment)
        ft.addToBackStack("SubItemsFragment")
        ft.commit()
    }


    fun showDetailsFragment(postId: Int?) {


    }


}
