/*
 * Runs the login screen. The login button checks that the username and password are non-empty and
 * then calls the view model's login API. The forgot-password link first asks for confirmation in a
 * bottom-sheet alert, then calls the reset API with the same username field. Both calls run on an
 * IO thread, deliver their results on the main thread behind a non-cancelable progress dialog, and
 * count a response as success only when its error field is null. The sign-up link stacks a sign-up
 * fragment over the login container.
 */
package com.belsavio.app.ui.login

import android.app.ProgressDialog
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView

import com.belsavio.app.R
import com.belsavio.app.app.App
import com.belsavio.app.base.BaseActivity
import com.belsavio.app.libs.alertview.AlertView
import com.belsavio.app.libs.alertview.enums.AlertActionStyle
import com.belsavio.app.libs.alertview.enums.AlertStyle
import com.belsavio.app.libs.alertview.objects.AlertAction
import com.belsavio.app.ui.home.profile.ProfileFragment
import com.belsavio.app.ui.signup.SignUpFragment
import com.nostra13.universalimageloader.core.ImageLoader

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseActivity() {

    var isOTPGenerated = false
    // Taken from App when the activity is built, so the login and forgot-password calls share one
    // view model instance.
    val loginviewModel = App.injectLoginViewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)
        val avatar_image: AppCompatImageView = findViewById(R.id.avatar_image)
        ImageLoader.getInstance().displayImage("drawable://" + R.drawable.pawn_icon, avatar_image)

        login_signup.setOnClickListener {
            showRegistrationFragment()
        }

        login_button.setOnClickListener {
            if(validateFields())
                callLoginApi()
            else
                toaster.show("Fields Required.", Toast.LENGTH_SHORT)
        }

        login_forgotPassword.setOnClickListener{
            // Only a non-empty username opens the confirmation, and the length is untrimmed, so
            // text made only of spaces still passes.
            if (login_username.text.toString().length > 0) {
                val alert = AlertView(
                        "Reset Password?",
                        "Sure want to reset password for " + login_username.text,
                        AlertStyle.BOTTOM_SHEET
                )

                alert.addAction(
                        AlertAction("YES", AlertActionStyle.DEFAULT) { action ->
                            callForgotPassApi()
                        }
                )

                alert.addAction(
                        AlertAction("CANCEL", AlertActionStyle.NEGATIVE) { action ->
                        }
                )

                alert.show(this)
            }
            else
                toaster.show("Please enter your Email Id")
        }
    }

    fun callForgotPassApi() {
        val progressDialog = ProgressDialog(this)
        progressDialog.setMessage("Sending Reset Link")
        progressDialog.setCancelable(false)
        progressDialog.show()
        loginviewModel.callForgotPasswordApi(login_username.text.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ data ->
                    progressDialog.dismiss()
                    // A null error means the reset request succeeded; otherwise the server's
                    // message is shown in place of the confirmation.
                    if(data.error == null) {
                        toaster.show("A reset link has been sent to " + login_username.text.toString())
                    } else {
                        toaster.show(data.message)
                    }
                }) { e ->
                    Log.w("TAG", e)
                    toaster.show(e.localizedMessage)
                }.let {
                    // The resulting disposable is handed to the base class's subscribe.
                    subscribe(it) }
    }

    private fun validateFields(): Boolean {
        var isAllOk = false
        // The only check is that both fields are non-empty, with no format check, so a username
        // "a" and password "b" pass and reach the login API.
        if(login_username.text.toString().isNotEmpty()
                && login_password.text.toString().isNotEmpty()) {

            isAllOk = true
        }

        return isAllOk
    }

    fun showRegistrationFragment() {
        val signupFragment = SignUpFragment()
        val ft = supportFragmentManager.beginTransaction()
        ft.add(R.id.login_container, signupFragment)
        // The back-stack entry makes the back button remove the sign-up fragment and return to the
        // login form.
        ft.addToBackStack("SignUpFragment")
        ft.commit()
    }

    fun callLoginApi() {
        val progressDialog = ProgressDialog(this)
        progressDialog.setMessage("Logging In")
        progressDialog.setCancelable(false)
        progressDialog.show()
        loginviewModel.callLoginApi(login_username.text.toString(), login_password.text.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ data ->
                    progressDialog.dismiss()
                    if(data.error == null) {
                        toaster.show(data.message)
                        // The user, which may be null when login is null, is stored first. The
                        // profile fragment's static listener is then told, and is skipped when
                        // none is registered. Only after that is the logged-in flag set.
                        loginviewModel.setUserData(data.login?.user)
                        ProfileFragment.loginUserListener?.onLoginSuccess(data.login?.user)
                        loginviewModel.setLoggedIn(true)
                        // Closing the activity returns to whichever screen opened the login.
                        finish()
                    } else {
                        toaster.show(data.message)
                    }
                }) { e ->
                    Log.w("TAG", e)
                    toaster.show(e.localizedMessage)
                }.let {
                    subscribe(it) }
    }
}
