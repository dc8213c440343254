/*
 * Runs the profile screen: a login/signup row, the user's name and email, a state picker, and rows
 * for my ads, favourites and log out. Login state is read from the injected HomeViewModel, and
 * checkAndUpdateUi switches the login and log-out rows to match it, both when the view is created
 * and after a confirmed log out. States are fetched through an Rx call that runs on the io
 * scheduler and is observed on the main thread. The results fill two parallel lists behind the
 * spinner, and choosing a state stores its id in the view model and notifies HomeFragment's
 * listener. The companion loginUserListener lets other screens push a signed-in user into the
 * views through onLoginSuccess while the view exists.
 */
package com.belsavio.app.ui.home.profile

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.belsavio.app.R
import com.belsavio.app.app.App
import com.belsavio.app.base.BaseFragment
import com.belsavio.app.data.model.login.User
import com.belsavio.app.libs.alertview.AlertView
import com.belsavio.app.libs.alertview.enums.AlertActionStyle
import com.belsavio.app.libs.alertview.enums.AlertStyle
import com.belsavio.app.libs.alertview.objects.AlertAction
import com.jaredrummler.materialspinner.MaterialSpinner
import com.belsavio.app.ui.home.HomeViewModel
import com.belsavio.app.ui.home.home.HomeFragment
import com.belsavio.app.ui.login.LoginActivity
import com.belsavio.app.ui.myads.MyAdActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ProfileFragment : BaseFragment(), LoginUserListener {

    /**
     * Taken once per fragment instance from App; every login check and state id goes through it.
     */
    val homeViewModel: HomeViewModel = App.injectHomeViewModel()
    /**
     * Spinner labels; stateIdArr holds the matching id at the same index, and both are filled only
     * in callStatesApi.
     */
    var stateArr = ArrayList<String>()
    var stateIdArr = ArrayList<String>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return setContentView(R.layout.profile_view, inflater, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Other screens reach this fragment through the shared companion reference, which is
        // reassigned each time the view is created and cleared in onDestroyView.
        loginUserListener = this

        // Once a user is logged in, this row is hidden by checkAndUpdateUi or onLoginSuccess.
        requireView().findViewById<RelativeLayout>(R.id.login_signup_layout).setOnClickListener {
            startActivity(Intent(activity, LoginActivity::class.java))
        }

        // Runs before the states request, so the login rows are right even if that request fails.
        checkAndUpdateUi()
        callStatesApi()

        requireView().findViewById<MaterialSpinner>(R.id.state_spinner).setOnItemSelectedListener(object : MaterialSpinner.OnItemSelectedListener<Any> {
            override fun onItemSelected(materialSpinner: MaterialSpinner, position: Int, id: Long, item: Any?) {
                // The spinner position indexes stateIdArr, so both lists must stay in the same
                // order; toInt() throws on a non-numeric id.
                homeViewModel.setStateId(stateIdArr[position].toInt())

                // With no listener registered in HomeFragment, only the view model's state id
                // changes.
                HomeFragment.onStateChangeListener?.onStateChanged()
            }
        })

        requireView().findViewById<LinearLayout>(R.id.my_ads).setOnClickListener {
            // Logged in, this opens MyAdActivity; logged out, it only shows a toast.
            if(homeViewModel.isLoggedIn()) {
                startActivity(Intent(activity, MyAdActivity::class.java))
            } else {
                toaster.show("Please Log In to Continue")
            }
        }

        requireView().findViewById<LinearLayout>(R.id.favourites).setOnClickListener {
            if(!homeViewModel.isLoggedIn()) {
                toaster.show("Please Log In to Continue")
            }
        }

        requireView().findViewById<LinearLayout>(R.id.log_out).setOnClickListener {
            if(homeViewModel.isLoggedIn()) {
                // YES clears the stored user and re-runs checkAndUpdateUi, which brings back the
                // login row and hides this one; CANCEL has an empty handler.
                AlertView("Log Out", "sure want to log out?", AlertStyle.BOTTOM_SHEET).also {
                    it.addAction(
                        AlertAction("YES", AlertActionStyle.DEFAULT) {
                            homeViewModel.clearUserData()
                            checkAndUpdateUi()
                        }
                    )
                    it.addAction(
                        AlertAction("CANCEL", AlertActionStyle.NEGATIVE
                        ) {

                        }
                    )
                }.show(activity as AppCompatActivity)
            }
        }
    }

    /**
     * Reads the passed user rather than the view model, and requireView throws if the view is
     * gone.
     */
    override fun onLoginSuccess(user: User?) {
        requireView().findViewById<RelativeLayout>(R.id.login_signup_layout).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.name).text =
            "${user?.first_name} ${user?.last_name}"
        requireView().findViewById<TextView>(R.id.email).text = user?.user_email
    }

    /**
     * Logged in shows the stored name, email and log-out row; logged out hides log out and shows
     * the login/signup row.
     */
    fun checkAndUpdateUi() {
        if (homeViewModel.isLoggedIn()) {
            requireView().findViewById<RelativeLayout>(R.id.login_signup_layout).visibility =
                View.GONE
            requireView().findViewById<TextView>(R.id.name).text = homeViewModel.getUserName()
            requireView().findViewById<TextView>(R.id.email).text = homeViewModel.getUserEmail()

            requireView().findViewById<LinearLayout>(R.id.log_out).visibility = View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.log_out).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.login_signup_layout).visibility =
                View.VISIBLE
        }
    }


    fun callStatesApi() {
        homeViewModel.callStatesApi()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The response's error field decides between filling the spinner and showing its
                // message.
                if (it.error == null) {
                    for (state in it.location?.locations ?: throw NullPointerException()) {
                        // A state without a name gets no label, so its id is left out as well.
                        if (state?.name == null) continue
                        state?.name?.let { stateName -> stateArr.add(stateName) }
                        state?.id?.let { stateId -> stateIdArr.add(stateId) }
                    }
                    // Example: locations (A,1), (no name,2), (C,3) give labels [A, C] and ids [1,
                    // 3], so picking position 1 sets state id 3.
                    requireView().findViewById<MaterialSpinner>(R.id.state_spinner)
                        .setItems(stateArr)
                } else {
                    toaster.show(it.message)
                }
            }, {
                // Request or parsing failures arrive here, are logged and shown as a toast.
                Log.w("TAG", it)
                toaster.show(it.localizedMessage)
            })
            .also {
                // The Disposable is handed to BaseFragment's subscribe.
                subscribe(it)
            }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // onLoginSuccess needs the view, so the reference is dropped with it.
        if (loginUserListener === this) loginUserListener = null
    }

    companion object {

        /**
         * Static, so it holds at most one listener at a time, shared across fragment instances.
         */
        var loginUserListener: LoginUserListener? = null
    }

}
