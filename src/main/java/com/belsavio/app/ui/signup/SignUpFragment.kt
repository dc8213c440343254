/*
 * Drives a registration screen: it fills the user-type, gender and nationality spinners, checks
 * the form and sends the entered values to the register call of the shared LoginViewModel. When
 * the view is created it starts the locations request, whose result fills locItemArr and
 * countryArr in matching order, so a spinner position picks the nationality id kept in
 * selectedNationalityID. Pressing the create button runs isValidated, then callRegisterApi, which
 * reads the form fields, checks that both passwords match and shows a progress dialog while the
 * request runs. Both requests run on the io scheduler, deliver results on the main thread and hand
 * their disposables to subscribe.
 */
package com.belsavio.app.ui.signup

import android.app.ProgressDialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.belsavio.app.R
import com.belsavio.app.app.App
import com.belsavio.app.base.BaseFragment
import com.belsavio.app.data.model.location.LocationsItem
import com.jaredrummler.materialspinner.MaterialSpinner
import com.belsavio.app.ui.login.LoginViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SignUpFragment : BaseFragment() {

    /**
     * Obtained once when the fragment is constructed and used by both the locations and register
     * requests.
     */
    val loginviewModel: LoginViewModel = App.injectLoginViewModel()
    /**
     * Display names for the nationality spinner, index-aligned with locItemArr.
     */
    var countryArr: ArrayList<String> = ArrayList()
    var locItemArr: ArrayList<LocationsItem> = ArrayList()
    /**
     * Sent as the nationality id; it stays 1 until the user picks an entry in the nationality
     * spinner, so an untouched spinner registers with 1.
     */
    var selectedNationalityID: Int = 1


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return setContentView(R.layout.registration_view, inflater, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        view.findViewById<AppCompatImageView>(R.id.back_icon).setOnClickListener {
            activity?.onBackPressed()
        }

        view.findViewById<MaterialSpinner>(R.id.user_type_spinner).setItems("Business", "Individual")
        //default selection for individual
        val spinner = view.findViewById<MaterialSpinner>(R.id.user_type_spinner)
        // Index 1 is Individual, which callRegisterApi turns into user type 3.
        spinner.selectedIndex = 1
        view.findViewById<MaterialSpinner>(R.id.gender_spinner).setItems("Male", "Female")

        //api call
        callLocationsApi()


        //back pressed
        view.findViewById<TextView>(R.id.reg_login).setOnClickListener {
            activity?.onBackPressed()
        }

        //Register

        view.findViewById<Button>(R.id.btn_create_user).setOnClickListener {
            // Only emptiness is checked here; the password match is checked later inside
            // callRegisterApi.
            if (isValidated()) {
                // we got all the data
                callRegisterApi()
            } else
                toaster.show("Field Required")
        }


    }

    private fun callRegisterApi() {

        // Spinner index is shifted by two: Business (0) sends 2, Individual (1) sends 3.
        val userType = view!!.findViewById<MaterialSpinner>(R.id.user_type_spinner).selectedIndex + 2
        val first_name = view!!.findViewById<EditText>(R.id.first_name).text.toString()
        val last_name = view!!.findViewById<EditText>(R.id.last_name).text.toString()
        val genderIndex = view!!.findViewById<MaterialSpinner>(R.id.gender_spinner).selectedIndex
        val Gender: String
        // Gender index 0 sends "male"; any other index sends "female".
        if (genderIndex == 0) {
            Gender = "male"
        } else {
            Gender = "female"
        }


        val Email = view!!.findViewById<EditText>(R.id.user_email).text.toString()
        val userName =
                view!!.findViewById<EditText>(R.id.user_email).text.toString() + "_" + view!!.findViewById<EditText>(R.id.user_phone).text.toString()

        val phone = view!!.findViewById<EditText>(R.id.user_phone).text.toString()
        val password = view!!.findViewById<EditText>(R.id.password_one).text.toString()
        val confirmPassword = view!!.findViewById<EditText>(R.id.password_two).text.toString()

        val NationalityID = selectedNationalityID

        // On mismatch no request is made and no dialog is shown.
        if (password == confirmPassword) {
            val mProgressDialog = ProgressDialog(activity)
            mProgressDialog.setMessage("Creating User")
            // Not cancelable, so the user cannot dismiss it while the request runs.
            mProgressDialog.setCancelable(false)
            mProgressDialog.show()
            val disposable =
                    loginviewModel.callRegisterApi(
                            userType,
                            first_name,
                            last_name,
                            Gender,
                            "",
                            userName,
                            Email,
                            phone,
                            password,
                            "",
                            "",
                            "",
                            NationalityID
                    ).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ result ->
                                mProgressDialog.dismiss()
                                // A null error field means success; otherwise the response's
                                // message is shown.
                                if (result.error==null) {
                                    toaster.show("Sign Up Success. Login to continue.")
                                    // Returns to the screen below this fragment on the back stack.
                                    fragmentManager?.popBackStack()
                                } else
                                    toaster.show(result.message)
                            }, { error ->
                                Log.w("TAG", error)
                                toaster.show(error.localizedMessage)
                            })
            subscribe(disposable)

        } else {
            toaster.show("Passwords Mismatch")
        }
    }


    /**
     * Returns false if any of the six text fields is empty; their contents are not otherwise
     * checked.
     */
    private fun isValidated(): Boolean {
        return !(view!!.findViewById<EditText>(R.id.first_name).text.toString().isEmpty()
                || view!!.findViewById<EditText>(R.id.last_name).text.toString().isEmpty()
                || view!!.findViewById<EditText>(R.id.user_email).text.toString().isEmpty()
                || view!!.findViewById<EditText>(R.id.user_phone).text.toString().isEmpty()
                || view!!.findViewById<EditText>(R.id.password_one).text.toString().isEmpty()
                || view!!.findViewById<EditText>(R.id.password_two).text.toString().isEmpty())
    }

    fun callLocationsApi() {
        // Requests locations with argument 0; a successful result replaces the nationality
        // spinner's items.
        val disposable =
                loginviewModel.callLocationsApi(0).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ result ->
                            if (result.error == null) {
                                // Fresh lists on each response, so a repeated call replaces rather
                                // than appends entries.
                                countryArr = ArrayList()
                                locItemArr = ArrayList()
                                locItemArr.addAll((result.location?.locations as ArrayList<LocationsItem>).filter { it?.name != null })

                                // Only items with a non-null name become spinner labels, as only
                                // they are kept in locItemArr above.
                                for (locItem in result.location!!.locations!!) {
                                    if (locItem?.name != null)
                                        countryArr.add(locItem.name!!)
                                }

                                val nationalitySpinner = view!!.findViewById<MaterialSpinner>(R.id.nationality_spinner)
                                nationalitySpinner.setItems(countryArr)
                                // Index lookup works because both lists skip the same null-name
                                // items: for locations [A, unnamed, B] the spinner shows A and B,
                                // and position 1 reads B from locItemArr. A null id throws
                                // NullPointerException inside the listener.
                                view!!.findViewById<MaterialSpinner>(R.id.nationality_spinner).setOnItemSelectedListener { _, position, _, _ ->
                                    selectedNationalityID = locItemArr[position]?.id?.toInt() ?: throw NullPointerException()
                                }

                            } else
                                toaster.show(result.message)
                        }, { error ->
                            Log.w("TAG", error)
                            // Failures leave the spinner items and selectedNationalityID
                            // unchanged.
                            toaster.show(error.localizedMessage)
                        })
        subscribe(disposable)

    }

}
