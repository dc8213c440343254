/*
 * Shows the logo, then either shows a no-network dialog or waits three seconds and opens
 * HomeActivity. onCreate loads the logo and calls checkInternet, which posts the delayed
 * navigation on the activity's handler. onDestroy clears that handler, so a pending task cannot
 * start HomeActivity after the splash is gone.
 */
package com.belsavio.app.ui.splash

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.widget.AppCompatImageView
import com.belsavio.app.R
import com.belsavio.app.app.App
import com.belsavio.app.base.BaseActivity
import com.belsavio.app.ui.home.HomeActivity
import com.belsavio.app.ui.login.LoginViewModel
import com.nostra13.universalimageloader.core.ImageLoader

class SplashActivity : BaseActivity() {
    val loginviewModel: LoginViewModel = App.injectLoginViewModel()
    var isOTPGenerated: Boolean = false
    /**
     * Created while the activity is constructed, so it uses the main thread's looper.
     * checkInternet posts to it and onDestroy clears it.
     */
    val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        ImageLoader.getInstance().displayImage(
            "drawable://${R.drawable.logo}",
            findViewById<AppCompatImageView>(R.id.logo)
        )

        checkInternet()
    }

    fun checkInternet() {
        if (!checkNetwork()) {
            // Without a network, no navigation is scheduled here. checkInternet is public, so it
            // can be called again to retry.
            loginviewModel.showInternetDialog(supportFragmentManager)
            return
        }

        // Opens HomeActivity after 3000 ms, unless the splash is destroyed first; finish() removes
        // the splash so Back does not return to it.
        handler.postDelayed({
            val intent = Intent(this@SplashActivity, HomeActivity::class.java)
            startActivity(intent)
            finish()
        }, 3000L)
    }

    override fun onDestroy() {
        // Passing null removes every pending callback and message on this handler, including the
        // delayed navigation.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
