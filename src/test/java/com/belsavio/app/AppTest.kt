package com.belsavio.app

import android.os.Looper
import com.belsavio.app.data.BelsavioRepository
import com.belsavio.app.data.remote.BelsavioApi
import com.belsavio.stub.ApiServer
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.net.InetSocketAddress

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

    private val answering = ArrayList<HttpServer>()

    /** A repository whose server (stopped after the test) answers [name] with 200 and [json], anything else with 404. */
    fun answering(name: String, json: String): BelsavioRepository {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val found = ex.requestURI.path.endsWith("/$name")
            val bytes = (if (found) json else """{"message":"Not found","msg":"Not found"}""").toByteArray()
            ex.sendResponseHeaders(if (found) 200 else 404, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        answering.add(server)
        return BelsavioRepository(Retrofit.Builder().addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .baseUrl("http://127.0.0.1:${server.address.port}/app/api/").build().create(BelsavioApi::class.java), null)
    }

    @After
    fun stopAnswering() = answering.forEach { it.stop(0) }
}
