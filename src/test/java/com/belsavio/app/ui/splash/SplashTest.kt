/*
 * Robolectric tests of the splash screen's network check and its delayed start of HomeActivity.
 * The main looper is advanced by hand with idle, so the tests can tell exactly when Home opens.
 * Clearing the active network in the connectivity shadow brings up the InternetDialog, whose Yes
 * and No buttons are pressed through tap. The network info read when the class is built is put
 * back later to simulate coming online again.
 */
package com.belsavio.app.ui.splash

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.belsavio.app.AppTest
import com.belsavio.app.R
import com.belsavio.app.ui.home.HomeActivity
import com.belsavio.app.ui.home.dialog.InternetDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class SplashTest : AppTest() {

    private val connectivity =
        RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Read at construction, before any test clears it; JUnit builds a new instance for each test,
     * so each test has its own value to restore.
     */
    private val online = connectivity.activeNetworkInfo

    /**
     * Runs the main-looper tasks due within the next millis of simulated time, so a delayed post
     * fires only once the clock passes it.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Null when no fragment has the InternetDialog tag, which the tests use to check that the
     * dialog is gone.
     */
    private fun internetDialog(splash: SplashActivity) =
        splash.supportFragmentManager.findFragmentByTag("InternetDialog") as InternetDialog?

    private fun tap(dialog: DialogFragment, button: Int) {
        dialog.requireView().findViewById<TextView>(button).performClick()
        // Idles so that what the click causes, such as a new dialog or the activity finishing, has
        // happened before the caller checks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun withNetworkOpensHomeAfterThreeSeconds() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertNull(internetDialog(splash))
        // At 2000 ms nothing has started; another 1000 ms takes the clock to 3000 ms, when Home
        // must start.
        idle(2000)
        assertNull(shadowOf(splash).nextStartedActivity)
        idle(1000)
        assertEquals(HomeActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun closedWithinThreeSecondsOpensNothing() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        idle(1000)
        // Destroying the activity at 1000 ms and then passing the 3000 ms mark must start nothing,
        // so the pending start has to be dropped when the splash goes away.
        splash.pause().stop().destroy()
        idle(3000)
        assertNull(shadowOf(splash.get()).nextStartedActivity)
    }

    @Test
    fun withoutNetworkYesChecksAgain() {
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val first = internetDialog(splash)!!
        assertTrue(first.dialog!!.isShowing)
        // Not cancelable, so back presses and taps outside do not dismiss it.
        assertFalse(first.isCancelable)
        idle(3000)
        assertNull(shadowOf(splash).nextStartedActivity)

        // Still offline: Yes shows the dialog again.
        tap(first, R.id.btYes)
        val second = internetDialog(splash)!!
        // Pressing Yes while still offline must put up a new dialog instance rather than keep the
        // old one.
        assertNotSame(first, second)
        assertTrue(second.dialog!!.isShowing)

        // Back online: Yes closes the dialog and Home opens 3 s later.
        shadowOf(connectivity).setActiveNetworkInfo(online)
        tap(second, R.id.btYes)
        assertNull(internetDialog(splash))
        idle(3000)
        assertEquals(HomeActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun withoutNetworkNoClosesSplash() {
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // No must dismiss the dialog and finish the splash, and nothing may be started afterwards.
        tap(internetDialog(splash)!!, R.id.btNo)
        assertNull(internetDialog(splash))
        assertTrue(splash.isFinishing)
        idle(3000)
        assertNull(shadowOf(splash).nextStartedActivity)
    }
}
