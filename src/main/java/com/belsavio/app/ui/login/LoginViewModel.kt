/*
 * Turns login, registration, forgot-password and location requests into RxJava Observables that
 * emit a result wrapper instead of an error. Each call method builds its parameters with Parse,
 * hands them to the repository, and maps the returned response into LoginData or LocationData. A
 * success carries the body and a message. A failure carries the body, the server's error message
 * and an HttpException. Any error, including one thrown while mapping, is replaced by a wrapper
 * with a null body and a generic message.
 */
package com.belsavio.app.ui.login

import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.belsavio.app.base.BaseViewModel
import com.belsavio.app.data.BelsavioRepository
import com.belsavio.app.data.data.LocationData
import com.belsavio.app.data.data.LoginData
import com.belsavio.app.data.remote.Parse
import com.belsavio.app.ui.home.dialog.InternetDialog
import io.reactivex.Observable
import org.json.JSONObject
import retrofit2.HttpException

class LoginViewModel(
    var belsavioRepository: BelsavioRepository
) : BaseViewModel() {
    fun validateOTP(otp: EditText?): Boolean {
        // With a null field the safe-call chain yields null and the non-null assertion throws
        // NullPointerException; otherwise the result is true only for non-empty text.
        return otp?.text?.isNotEmpty()!!
    }

    fun callLoginApi(username: String, password: String): Observable<LoginData> {
        // On success the message is the body's message as a string, or "NA" when the body is null;
        // a null message inside a non-null body becomes the text "null".
        return belsavioRepository.callLoginApi(Parse().getLoginPrams(username, password)).map { responce ->
            if (responce.isSuccessful) {
                LoginData(
                    responce.body(),
                    if (responce.body() != null) responce.body()?.message.toString() else "NA"
                )
            } else {
                // The message is read from the "message" key of the JSON error body. A non-JSON
                // body or a missing key throws here, and onErrorReturn then emits the generic
                // wrapper.
                LoginData(
                    responce.body(),
                    JSONObject(responce.errorBody()!!.string()).getString("message"),
                    HttpException(responce)
                )
            }
        }.onErrorReturn { LoginData(null, "An error occurred", it) }

    }

    fun showInternetDialog(supportFragmentManager: FragmentManager?) {
        val ft = supportFragmentManager?.beginTransaction()
        // Removing any dialog already under the same tag in this transaction keeps only one copy
        // showing.
        val prev: Fragment? = supportFragmentManager?.findFragmentByTag("InternetDialog")
        if (prev != null) {
            ft?.remove(prev)
        }
        val dialogFragment: InternetDialog = InternetDialog()
        // Not cancelable, so back presses and outside touches do not dismiss it.
        dialogFragment.isCancelable = false
        // show adds the dialog and commits the transaction; with a null manager nothing is shown.
        ft?.let { dialogFragment.show(it, "InternetDialog") }
    }


    fun callLocationsApi(parentCountry: Int): Observable<LocationData> {
        return belsavioRepository.callLocationApi(Parse().getLocationPrams(parentCountry)).map { responce ->
            if (responce.isSuccessful) {
                // Success always uses the fixed message "Top 10 Users", not a message from the
                // body.
                LocationData(
                    responce.body(),
                    "Top 10 Users"
                )
            } else {
                LocationData(
                    responce.body(),
                    JSONObject(responce.errorBody()!!.string()).getString("message"),
                    HttpException(responce)
                )
            }
        }.onErrorReturn { LocationData(null, "An error occurred", it) }
    }

    fun callRegisterApi(
        user_type: Int,
        first_name: String,
        last_name: String,
        gender: String,
        profile_photo: String,
        user_name: String,
        user_email: String,
        phone: String,
        password: String,
        remember_me_key: String,
        recovery_key: String,
        confirmation_key: String,
        selectedNationalityID: Int
    ): Observable<LoginData> {
        // Maps the response the same way as callLoginApi, including the "NA" and generic-error
        // cases.
        return belsavioRepository.callRegisterApi(
            Parse().getRegisterParams(
                user_type,
                first_name,
                last_name,
                gender,
                profile_photo,
                user_name,
                user_email,
                phone,
                password,
                remember_me_key,
                recovery_key,
                confirmation_key,
                selectedNationalityID
            )
        ).map { responce ->
            if (responce.isSuccessful) {
                LoginData(
                    responce.body(),
                    if (responce.body() != null) responce.body()?.message.toString() else "NA"
                )
            } else {
                LoginData(
                    responce.body(),
                    JSONObject(responce.errorBody()!!.string()).getString("message"),
                    HttpException(responce)
                )
            }
        }.onErrorReturn { LoginData(null, "An error occurred", it) }
    }

    fun callForgotPasswordApi(username: String): Observable<LoginData> {

        // Uses the same success, failure and error mapping as callLoginApi.
        return belsavioRepository.callForgotPasswordApi(Parse().getForgotParams(username)).map { responce ->
            if (responce.isSuccessful) {
                LoginData(
                    responce.body(),
                    if (responce.body() != null) responce.body()?.message.toString() else "NA"
                )
            } else {
                LoginData(
                    responce.body(),
                    JSONObject(responce.errorBody()!!.string()).getString("message"),
                    HttpException(responce)
                )
            }
        }.onErrorReturn { LoginData(null, "An error occurred", it) }
    }
}
