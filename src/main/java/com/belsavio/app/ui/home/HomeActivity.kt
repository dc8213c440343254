/*
 * Runs the home screen, where a bottom space-navigation bar and a ViewPager of fragments from
 * HomeViewModel stay in step: tapping a tab moves the pager, and swiping the pager moves the tab
 * highlight. onCreate builds the bar, then the pager, then runs the update check. The centre
 * button opens PlaceAdActivity only for a logged-in user. A scrolling list can hide or show the
 * bar through scrollStateChanged.
 */
package com.belsavio.app.ui.home

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.belsavio.app.R
import com.belsavio.app.app.App
import com.belsavio.app.base.BaseActivity
import com.belsavio.app.libs.spacenavigation.SpaceItem
import com.belsavio.app.libs.spacenavigation.SpaceOnClickListener
import com.belsavio.app.ui.placead.PlaceAdActivity
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlinx.android.synthetic.main.activity_home.*

class HomeActivity : BaseActivity() {

    val homeViewModel: HomeViewModel = App.injectHomeViewModel()
    var pagerAdapter: HomeActivity.MyPagerAdapter? = null


    // Reads both the page count and the fragments from the view model on every call. Titles are
    // string resource ids from mTitles at the same position, so mTitles needs an entry for every
    // fragment.
    inner class MyPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getCount(): Int {
            return this@HomeActivity.homeViewModel.getViewPagerFragments().size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return this@HomeActivity.resources.getString(this@HomeActivity.homeViewModel.mTitles[position])
        }

        override fun getItem(position: Int): Fragment {
            return this@HomeActivity.homeViewModel.getViewPagerFragments()[position]
        }


    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        this.setUpSpaceTab(savedInstanceState)
        this.setUpViewPager()
        checkForUpdate()
    }

    // Shows the update dialog when the remotely configured version is newer than the installed one.
    private fun checkForUpdate() {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        // The remote number is compared with the installed versionName parsed as a Double. For
        // example, a remote value of 1.3 against an installed "1.2" gives 1.3 > 1.2, so the dialog
        // is shown.
        val updatedVersionName = remoteConfig.getDouble("force_update_current_version")
        val currentAppVersionName = getAppVersion(this)
        remoteConfig.getString("force_update_store_url")


        if(updatedVersionName>currentAppVersionName)
        {
            homeViewModel.showAppUpdateDialog(supportFragmentManager)
        }
    }

    private fun getAppVersion(context: HomeActivity): Double {
        val version = packageManager.getPackageInfo(packageName, 0).versionName
        return version.toDouble()
    }



    private fun setUpViewPager() {
        pagerAdapter = MyPagerAdapter(supportFragmentManager)
        this.viewPager?.adapter = this.pagerAdapter
        // Keeps up to three pages on each side of the current one alive, so switching to those
        // pages does not recreate their fragments.
        this.viewPager?.offscreenPageLimit = 3
        this.viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrollStateChanged(p0: Int) {

            }

            override fun onPageSelected(position: Int) {
                space.changeCurrentItem(position)
                // Shows the bar again in case scrollStateChanged hid it before the page changed.
                space.visibility = View.VISIBLE
            }

            override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {
            }

        })
    }

    private fun setUpSpaceTab(savedInstanceState: Bundle?) {
        this.space.initWithSaveInstanceState(savedInstanceState)
        // The order in which items are added sets each itemIndex, and onItemClick uses that index
        // directly as the pager position.
        this.space.addSpaceItem(SpaceItem("HOME", R.drawable.tab_home_button_white))
        this.space.addSpaceItem(SpaceItem("HOME", R.drawable.tab_notification))
        this.space.addSpaceItem(SpaceItem("SEARCH", R.drawable.tab_chat))
        this.space.addSpaceItem(SpaceItem("SEARCH", R.drawable.tab_user))
        this.space.showIconOnly()
        this.space.setSpaceOnClickListener(object : SpaceOnClickListener {
            override fun onCentreButtonClick() {
                if (homeViewModel.isLoggedIn())
                    startActivity(Intent(this@HomeActivity, PlaceAdActivity::class.java))
                else
                    toaster.show("Please Log In to Continue")
            }

            override fun onItemClick(itemIndex: Int, itemName: String?) {
                viewPager.currentItem = itemIndex
            }

            override fun onItemReselected(itemIndex: Int, itemName: String?) {
            }

        })
    }

    // A positive dy hides the bar, but only while it is shown. A negative dy shows it. A dy of
    // zero leaves it unchanged.
    fun scrollStateChanged(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (dy > 0 &&  this.space.isShown)
            this.space.visibility = View.GONE
        else if (dy < 0)
            this.space.visibility = View.VISIBLE
    }

}
