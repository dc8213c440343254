/*
 * Builds the home screen's four pager fragments and wraps the repository's recent ads and states
 * calls in Observables that emit a data holder instead of an error. Failed HTTP responses carry
 * the server's JSON error text plus an HttpException, and any thrown exception becomes a holder
 * with null data and a generic message. It also checks an OTP field and shows the app update
 * dialog.
 */
package com.belsavio.app.ui.home

import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.belsavio.app.R
import com.belsavio.app.base.BaseViewModel
import com.belsavio.app.data.BelsavioRepository
import com.belsavio.app.data.data.LocationData
import com.belsavio.app.data.data.RecentData
import com.belsavio.app.data.remote.Parse
import com.belsavio.app.ui.home.chat.ChatFragment
import com.belsavio.app.ui.home.dialog.AppUpdateDialog
import com.belsavio.app.ui.home.home.HomeFragment
import com.belsavio.app.ui.home.notification.NotificationFragment
import com.belsavio.app.ui.home.profile.ProfileFragment
import io.reactivex.Observable
import org.json.JSONObject
import retrofit2.HttpException
import java.util.ArrayList

class HomeViewModel(var belsavioRepository: BelsavioRepository) : BaseViewModel() {


    /**
     * The order fixes the pager positions: 0 home, 1 notifications, 2 chat, 3 profile. Each call
     * builds a new list of new instances.
     */
    fun getViewPagerFragments(): ArrayList<Fragment> {
        val fragments = ArrayList<Fragment>()
        fragments.add(HomeFragment())
        fragments.add(NotificationFragment())
        fragments.add(ChatFragment())
        fragments.add(ProfileFragment())

        return fragments
    }

    fun callRecentAds(
        limit: Int,
        page: Int,
        stateId: Int?
    ): Observable<RecentData> {

        // Parse builds the query parameters. On a non-2xx response the error body must be JSON
        // with a msg key; otherwise the parse throws inside map and falls through to
        // onErrorReturn.
        return belsavioRepository.callRecentAds(
            Parse().getRecentAdParam(
                limit,
                page,
                stateId
            )
        ).map { response ->
            if (response.isSuccessful)
                RecentData(response.body(), "Top 10 Users")
            else
                RecentData(
                    response.body(),
                    JSONObject(response.errorBody()!!.string()).getString("msg"),
                    HttpException(response)
                )
        }
            .onErrorReturn {
                // Network failures and exceptions from map alike become an emitted item here, so
                // subscribers never receive onError.
                RecentData(
                    null,
                    "An error occurred",
                    it
                )
            }
    }


    /**
     * Four entries, matching the fragment count, all pointing at the same string resource.
     */
    val mTitles = intArrayOf(
        R.string.action_settings,
        R.string.action_settings,
        R.string.action_settings,
        R.string.action_settings
    )


    fun validateOTP(otp : EditText?) : Boolean{

        // Returns true when the field holds at least one character. A null field or null text
        // makes the !! throw instead of returning false.
        return otp?.text?.isNotEmpty()!!
    }


    fun showAppUpdateDialog(supportFragmentManager: FragmentManager)
    {
        val ft: FragmentTransaction = supportFragmentManager.beginTransaction()
        val prev: Fragment? = supportFragmentManager.findFragmentByTag("AppUpdateDialog")

        // Removing any dialog already under this tag, in the same transaction, keeps a single
        // AppUpdateDialog attached when this is called twice.
        if (prev != null) {
            ft.remove(prev)
        }
        val dialogFragment = AppUpdateDialog()
        dialogFragment.isCancelable = false
        dialogFragment.show(ft,"AppUpdateDialog")
    }



    fun callStatesApi(): Observable<LocationData> {
        return belsavioRepository.callStatesApi(
        ).map { response ->
            if (response.isSuccessful)
                // Unlike callRecentAds, the error text here is read from a message key.
                LocationData(response.body(), "Top 10 Users")
            else
                LocationData(
                    response.body(),
                    JSONObject(response.errorBody()!!.string()).getString("message"),
                    HttpException(response)
                )
        }
            .onErrorReturn {
                LocationData(
                    null,
                    "An error occurred",
                    it
                )
            }
    }


}
