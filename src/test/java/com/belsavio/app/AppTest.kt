package com.belsavio.app

import android.os.Looper
import com.belsavio.stub.ApiServer
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Base of the tests: each test class gets a fresh API stand-in on 127.0.0.1, and App, built anew
 * for every test, is pointed at it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        lateinit var api: ApiServer

        @JvmStatic
        @BeforeClass
        fun startApi() {
            api = ApiServer.start(0)
            System.setProperty("belsavio.api.url", api.baseUrl())
        }

        @JvmStatic
        @AfterClass
        fun stopApi() {
            api.stop()
        }
    }

    /**
     * Answers come on io threads and are handed to the main looper: run it until the condition holds.
     */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
