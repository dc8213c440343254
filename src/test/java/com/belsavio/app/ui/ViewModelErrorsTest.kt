/*
 * Checks how three view models report failed calls. Each case starts a throwaway local HTTP server
 * that answers every request with one status and body, then builds a repository over Retrofit and
 * Gson pointed at it. blockingFirst waits for the single object each view model emits, whether the
 * call succeeds or fails. The test then checks the message, the kept exception and the null
 * payload.
 */
package com.belsavio.app.ui

import com.belsavio.app.AppTest
import com.belsavio.app.data.BelsavioRepository
import com.belsavio.app.data.remote.BelsavioApi
import com.belsavio.app.ui.home.HomeViewModel
import com.belsavio.app.ui.myads.MyAdViewModel
import com.belsavio.app.ui.subcats.SubCatsViewModel
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.net.InetSocketAddress

/** The view models turn a failed call into data: the error body's "message" ("msg" for the home feed), else "An error occurred". */
class ViewModelErrorsTest : AppTest() {

    /** A server answering every request with [status] and [body]; gives its base URL. */
    private fun serve(status: Int, body: String): Pair<HttpServer, String> {
        // Port 0 lets the system pick a free port, so several servers can run at once without
        // clashing.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        // The base URL ends in a slash, as Retrofit requires, and carries the same /app/api/ path
        // the app uses.
        return server to "http://127.0.0.1:${server.address.port}/app/api/"
    }

    private fun repository(url: String) = BelsavioRepository(Retrofit.Builder()
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .baseUrl(url).build().create(BelsavioApi::class.java), null)

    @Test
    fun failuresBecomeMessages() {
        val (rejecting, rejectingUrl) = serve(401, """{"message":"Session expired"}""")
        val myAds = MyAdViewModel(repository(rejectingUrl)).callGetMyAds(15, 1).blockingFirst()
        // The server is stopped only after blockingFirst returns, when the call has already
        // completed.
        rejecting.stop(0)
        assertEquals("Session expired", myAds.message)
        // The original HttpException stays on the result, so callers can read the status code as
        // well as the message.
        assertEquals(401, (myAds.error as HttpException).code())

        // The home feed reads its error text from "msg".
        val (feed, feedUrl) = serve(400, """{"msg":"Unknown state"}""")
        assertEquals("Unknown state", HomeViewModel(repository(feedUrl)).callRecentAds(15, 1, 99).blockingFirst().message)
        feed.stop(0)

        val (html, htmlUrl) = serve(404, "<html><body>Not Found</body></html>")
        // An HTML body can't be parsed as JSON, so no message is found and the fixed fallback text
        // is used.
        assertEquals("An error occurred", MyAdViewModel(repository(htmlUrl)).callGetMyAds(15, 1).blockingFirst().message)
        val ads = SubCatsViewModel(repository(htmlUrl)).callGetAdsApi(19, 2, 15, 1).blockingFirst()
        // The server stops here, so the categories call below fails without any HTTP response.
        html.stop(0)
        assertEquals("An error occurred", ads.message)
        assertEquals(null, ads.recentAd)

        // nothing listens there any more
        val categories = SubCatsViewModel(repository(htmlUrl)).callGetCategories(0).blockingFirst()
        // A refused connection has no body either, so the same fallback text appears and the
        // category payload stays null.
        assertEquals("An error occurred", categories.message)
        assertEquals(null, categories.category)
    }
}
