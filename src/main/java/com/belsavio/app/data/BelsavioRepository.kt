/*
 * Wraps each remote endpoint of the Belsavio API in a method that forwards its arguments to
 * BelsavioApi and returns the resulting Observable of a Retrofit Response. Every method adds two
 * side effects only: a debug log of the response body on each emission and a debug log of the
 * error message on failure. Neither side effect alters what the Observable emits, so callers
 * receive the same items and errors they would get from BelsavioApi directly. Nothing runs until a
 * caller subscribes, and the methods share no state beyond the two constructor references.
 */
package com.belsavio.app.data

import android.util.Log
import com.belsavio.app.data.db.BelsavioDao
import com.belsavio.app.data.model.Categories
import com.belsavio.app.data.model.applyjobitem.ApplyJobItems
import com.belsavio.app.data.model.catlist.CatList
import com.belsavio.app.data.model.catmeta.CatMeta
import com.belsavio.app.data.model.cats.Category
import com.belsavio.app.data.model.detail.Detail
import com.belsavio.app.data.model.imgupload.Img
import com.belsavio.app.data.model.location.Location
import com.belsavio.app.data.model.login.Login
import com.belsavio.app.data.model.placeaditem.PlaceAdItem
import com.belsavio.app.data.model.recentad.RecentAd
import com.belsavio.app.data.remote.BelsavioApi
import io.reactivex.Observable
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response

/**
 * Both dependencies are injected read-only vals, so one instance can be shared across screens
 * without any setup order between calls.
 */
class BelsavioRepository
    (val belsavioApi: BelsavioApi, val belsavioDao: BelsavioDao?) {

    // Logging here uses the DASHBOARD tag, and the request goes to dashboardApi with no arguments.
    fun dashboardApiCall(dummyData: RequestBody): Observable<Response<Categories>> {

        val timestamp = System.currentTimeMillis()
        return belsavioApi.dashboardApi()
            .doOnNext {
                // Because the stream carries Retrofit Response objects, HTTP error statuses also
                // arrive here rather than in doOnError; body() is then null and the log line reads
                // "Dispatching null".
                Log.d("DASHBOARD", "Dispatching ${it.body()} from API...")
            }
            .doOnError {
                // doOnError only observes: the throwable still reaches the subscriber's error
                // handler after this log, and a null localizedMessage is appended as the text
                // "null".
                Log.d("DASHBOARD", "Error from API..." + it.localizedMessage)
            }

    }

    // catId is passed as a plain String, while most other calls take a RequestBody.
    fun callSingleCatApi(catId: String): Observable<Response<CatList>> {
        // The catId string is forwarded unchanged, so any encoding or validation is left to the
        // BelsavioApi declaration.
        return belsavioApi.callSingleCatApi(catId)
            .doOnNext {
                Log.d("callSingleCatApi", "Dispatching ${it.body()} from API..")
            }
            .doOnError {
                Log.d("callSingleCatApi", "Error from API..." + it.localizedMessage)
            }
    }

    // This call logs under the callSingleCatApi tag, so a logcat filter on that tag shows both the
    // single-category and the category-list traffic.
    fun callGetCategories(productId: RequestBody): Observable<Response<Category>> {
        return belsavioApi.callGetCategories(productId)
            .doOnNext {
                Log.d("callSingleCatApi", "Dispatching ${it.body()} from API..")
            }
            .doOnError {
                Log.d("callSingleCatApi", "Error from API..." + it.localizedMessage)
            }
    }

    fun callRecentAds(recentAdParam: RequestBody): Observable<Response<RecentAd>> {
        return belsavioApi.callRecentAds(recentAdParam)
            .doOnNext {
                Log.d("recentAdApi", "Dispatching ${it.body()} from API..")
            }
            .doOnError {
                Log.d("recentAdApi", "Error from API..." + it.localizedMessage)
            }
    }

    // Login results are logged under the recentAdApi tag, which location, states, cat meta and ads
    // calls also use; the full Login body is written to the debug log on every response.
    fun callLoginApi(loginPrams: RequestBody): Observable<Response<Login>> {
        return belsavioApi.callLoginApi(loginPrams)
            .doOnNext {
                Log.d("recentAdApi", "Dispatching ${it.body()} from API..")
            }
            .doOnError {
                Log.d("recentAdApi", "Error from API..." + it.localizedMessage)
            }
    }

    // Shares the Login response model with login and registration, so the same parsing applies to
    // all three account calls.
    fun callForgotPasswordApi(forgotParams: RequestBody): Observable<Response<Login>> {
        return belsavioApi.callForgotPasswordApi(forgotParams)
            .doOnNext {
                Log.d("callForgotPasswordApi", "Dispatching ${it.body()} from API..")
            }
            .doOnError {
                Log.d("callForgotPasswordApi", "Error from API..." + it.localizedMessage)
            }
    }

    fun callLocationApi(locationPrams: RequestBody): Observable<Response<Location>> {
        return belsavioApi.callLocationApi(locationPrams)
            .doOnNext {
                Log.d("recentAdApi", "Dispatching ${it.body()} from API..")
            }
            .doOnError {
                Log.d("recentAdApi", "Error from API..." + it.localizedMessage)
            }
    }

    // The only call besides the dashboard that sends no parameters; it returns the same Location
    // model as callLocationApi.
    fun callStatesApi(): Observable<Response<Location>> {
        return belsavioApi.callStatesApi()
            .doOnNext {
                Log.d("recentAdApi", "Dispatching ${it.body()} from API..")
            }
            .doOnError {
                Log.d("recentAdApi", "Error from API..." + it.localizedMessage)
            }
    }

    fun callGetCatMeta(catMetaPrams: RequestBody): Observable<Response<CatMeta>> {
        return belsavioApi.callGetCatMetaApi(catMetaPrams)
            .doOnNext {
                Log.d("recentAdApi", "Dispatching ${it.body()} from API..")
            }
            .doOnError {
                Log.d("recentAdApi", "Error from API..." + it.localizedMessage)
            }
    }

    // Ad listings come back as RecentAd, the same model used by recent ads, search and my-ads, so
    // one adapter can render all four.
    fun callGetAdsApi(catGetAdsPrams: RequestBody): Observable<Response<RecentAd>> {
        return belsavioApi.callGetAdsApi(catGetAdsPrams)
            .doOnNext {
                Log.d("recentAdApi", "Dispatching ${it.body()} from API..")
            }
            .doOnError {
                Log.d("recentAdApi", "Error from API..." + it.localizedMessage)
            }
    }

    fun callDetailsApi(detailData: RequestBody): Observable<Response<Detail>> {
        return belsavioApi.callGetDetailsApi(detailData)
            .doOnNext {
                Log.d("detailApi", "Dispatching ${it.body()} from API..")
            }
            .doOnError {
                Log.d("detailApi", "Error from API..." + it.localizedMessage)
            }
    }

    // Logged under the detailApi tag together with callDetailsApi; the RequestBody is passed to
    // callGetAdItems and the result is parsed as PlaceAdItem.
    fun callGetCatAdItems(catId: RequestBody): Observable<Response<PlaceAdItem>> {
        return belsavioApi.callGetAdItems(catId)
            .doOnNext {
                Log.d("detailApi", "Dispatching ${it.body()} from API..")
            }
            .doOnError {
                Log.d("detailApi", "Error from API..." + it.localizedMessage)
            }
    }

    fun callSearchApi(searchData: RequestBody): Observable<Response<RecentAd>> {
        return belsavioApi.callSearchApi(searchData)
            .doOnNext {
                Log.d("callSearchApi", "Dispatching ${it.body()} from API..")
            }
            .doOnError {
                Log.d("callSearchApi", "Error from API..." + it.localizedMessage)
            }
    }

    fun callRegisterApi(registerParams: RequestBody): Observable<Response<Login>> {
        return belsavioApi.callRegisterApi(registerParams)
            .doOnNext {
                Log.d("callRegisterApi", "Dispatching ${it.body()} from API..")
            }
            .doOnError {
                Log.d("callRegisterApi", "Error from API..." + it.localizedMessage)
            }
    }

    // Both parts go to the API as they are.
    fun imageUpload(imageData: MultipartBody.Part, fileName: RequestBody): Observable<Response<Img>> {
        // The file part and the name body are sent as two separate multipart arguments, so the
        // order here must match the BelsavioApi signature.
        return belsavioApi.uploadImage(imageData, fileName)
            .doOnNext {
                Log.d("imageUpload", "Dispatching ${it.body()} from API..")
            }
            .doOnError {
                // Upload failures print a full stack trace to standard error in addition to the
                // one-line debug log, unlike the non-upload calls.
                it.printStackTrace()
                Log.d("imageUpload", "Error from API..." + it.localizedMessage)
            }
    }

    // Post creation, mail sending and both uploads all parse their reply as Img, so a change to
    // that model affects all four.
    fun callCreatePostApi(basicInfoJson: RequestBody): Observable<Response<Img>> {
        return belsavioApi.callCreatePostApi(basicInfoJson)
            .doOnNext {
                Log.d("callCreatePostApi", "Dispatching ${it.body()} from API..")
            }
            .doOnError {
                Log.d("callCreatePostApi", "Error from API..." + it.localizedMessage)
            }
    }

    fun callSendMailApi(mailData: RequestBody): Observable<Response<Img>> {
        return belsavioApi.callSendMailApi(mailData)
            .doOnNext {
                // Mail results are logged under the callCreatePostApi tag, mixing them with post
                // creation in logcat.
                Log.d("callCreatePostApi", "Dispatching ${it.body()} from API..")
            }
            .doOnError {
                Log.d("callCreatePostApi", "Error from API..." + it.localizedMessage)
            }
    }

    fun callGetMyAds(userData: RequestBody): Observable<Response<RecentAd>> {
        return belsavioApi.callGetMyAds(userData)
            .doOnNext {
                Log.d("callGetMyAds", "Dispatching ${it.body()} from API..")
            }
            .doOnError {
                Log.d("callGetMyAds", "Error from API..." + it.localizedMessage)
            }
    }

    // Job items and job applications both return ApplyJobItems and log under the callGetMyAds tag.
    fun callJobItemsApi(catId: RequestBody): Observable<Response<ApplyJobItems>> {
        return belsavioApi.callJobItemsApi(catId)
            .doOnNext {
                Log.d("callGetMyAds", "Dispatching ${it.body()} from API..")
            }
            .doOnError {
                Log.d("callGetMyAds", "Error from API..." + it.localizedMessage)
            }
    }

    // Unlike imageUpload, only the file part is sent; no separate name body accompanies it.
    fun cvUpload(imageData: MultipartBody.Part): Observable<Response<Img>> {
        return belsavioApi.cvUpload(imageData)
            .doOnNext {
                Log.d("cvUpload", "Dispatching ${it.body()} from API..")
            }
            .doOnError {
                // As with imageUpload, the stack trace is printed before the short debug message.
                it.printStackTrace()
                Log.d("cvUpload", "Error from API..." + it.localizedMessage)
            }
    }

    // Any HTTP status reaches subscribers as a Response, so callers must check isSuccessful or the
    // body themselves to tell a failed application from an accepted one.
    fun callApplyJobApi(applyJobData: RequestBody): Observable<Response<ApplyJobItems>> {
        return belsavioApi.callApplyJobApi(applyJobData)
            .doOnNext {
                Log.d("callGetMyAds", "Dispatching ${it.body()} from API..")
            }
            .doOnError {
                Log.d("callGetMyAds", "Error from API..." + it.localizedMessage)
            }
    }
}
