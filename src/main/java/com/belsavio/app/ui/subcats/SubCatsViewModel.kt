/*
 * Turns backend calls for categories, locations, category metadata, ads, details, search, mail,
 * job items, CV upload and job applications into RxJava streams of result wrappers. Each method
 * builds request parameters with a new Parse instance and passes them to the matching
 * BelsavioRepository method. It then maps every emitted Response into a wrapper carrying the body,
 * a message and, on failure, a throwable. Because onErrorReturn comes after map, both transport
 * errors and exceptions thrown while mapping reach subscribers as wrappers rather than as onError.
 * The methods share no state besides the repository, so they can be called in any order.
 */
package com.belsavio.app.ui.subcats

import android.widget.EditText

import com.belsavio.app.base.BaseViewModel
import com.belsavio.app.data.BelsavioRepository
import com.belsavio.app.data.data.ApplyJobData
import com.belsavio.app.data.data.CatListData
import com.belsavio.app.data.data.CatMetaData
import com.belsavio.app.data.data.DetailData
import com.belsavio.app.data.data.ImgData
import com.belsavio.app.data.data.LocationData
import com.belsavio.app.data.data.RecentData
import com.belsavio.app.data.remote.Parse

import io.reactivex.Observable

import java.io.File

import org.json.JSONObject

import retrofit2.HttpException

/**
 * Holds only the injected repository, which every call method below uses.
 */
class SubCatsViewModel(var belsavioRepository : BelsavioRepository) : BaseViewModel() {


    fun validateOTP(otp : EditText?): Boolean {
        // Requires a non-null field, because the !! comes after the safe call; for the text "4821"
        // the length is 4, so the result is true, while empty text gives false.
        return (otp?.text!!.length > 0)
    }

    fun callGetCategories(parentId: Int) : Observable<CatListData>{
       // Retrofit's isSuccessful is true only for status codes 200 to 299, so a 404 goes to the
       // else branch.
       return belsavioRepository.callGetCategories(Parse().getProductId(parentId))
                .map {
                    if (it.isSuccessful) {
                        // Success always pairs the body with the same fixed label here; only
                        // cvUpload and callApplyJobApi take the message from the body instead.
                        CatListData(it.body(), "Top 10 Users")
                    } else {
                        // Expects the error body to be a JSON object with a "message" key; a
                        // non-JSON body or a missing key throws JSONException inside map, which
                        // onErrorReturn below turns into the generic wrapper.
                        val message = JSONObject(it.errorBody()!!.string()).getString("message")
                        // The HttpException keeps the status code and response, so callers can
                        // tell server rejections from the transport failures handled below.
                        CatListData(it.body(), message, HttpException(it))
                    }
                }
                .onErrorReturn {
                    // Covers network failures and any exception raised in the map step above; the
                    // data is null in this case.
                    CatListData(null, "An error occurred", it)
                }
    }

    fun callLocationsApi(parentCountry: Int) : Observable<LocationData>{
        // Same success, error-body and fallback handling as callGetCategories, applied to location
        // data for the given country id.
        return belsavioRepository.callLocationApi(Parse().getLocationPrams(parentCountry))
                .map {
                    if (it.isSuccessful) {
                        LocationData(it.body(),"Top 10 Users")
                    } else {
                        val message = JSONObject(it.errorBody()!!.string()).getString("message")
                        LocationData(it.body(), message, HttpException(it))
                    }
                }
                .onErrorReturn {
                    LocationData(null, "An error occurred", it)
                }
    }
    fun callGetCatMeta(productId: Int) : Observable<CatMetaData>{
        // The product id is passed to Parse, and the response is wrapped in CatMetaData following
        // the same three cases.
        return belsavioRepository.callGetCatMeta(Parse().getCatMetaPrams(productId))
                .map {
                    if (it.isSuccessful) {
                        CatMetaData(it.body(), "Top 10 Users")
                    } else {
                        val message = JSONObject(it.errorBody()!!.string()).getString("message")
                        CatMetaData(it.body(), message, HttpException(it))
                    }
                }
                .onErrorReturn {
                    CatMetaData(null, "An error occurred", it)
                }
    }

    fun callGetAdsApi(catId : Int,stateId :Int?, limit : Int?,page : Int?) : Observable<RecentData>{
        // stateId, limit and page are nullable and are passed to Parse unchanged.
        return belsavioRepository.callGetAdsApi(Parse().getAdsApi(catId,stateId,limit,page))
                .map {
                    if (it.isSuccessful) {
                        RecentData(it.body(), "Top 10 Users")
                    } else {
                        val message = JSONObject(it.errorBody()!!.string()).getString("message")
                        RecentData(it.body(), message, HttpException(it))
                    }
                }
                .onErrorReturn {
                    RecentData(null, "An error occurred", it)
                }
    }

    fun callDetailApi(postId : Int): Observable<DetailData> {
        // Fetches one post by id and wraps it in DetailData using the shared response handling.
        return belsavioRepository.callDetailsApi(Parse().getDetailData(postId))
                .map {
                    if (it.isSuccessful) {
                        DetailData(it.body(), "Top 10 Users")
                    } else {
                        val message = JSONObject(it.errorBody()!!.string()).getString("message")
                        DetailData(it.body(), message, HttpException(it))
                    }
                }
                .onErrorReturn {
                    DetailData(null, "An error occurred", it)
                }
    }
    fun callSearchApi(searchText : String,catID: Int,page: Int,
                       limit: Int): Observable<RecentData> {
        // Produces the same RecentData wrapper as callGetAdsApi, so both can feed the same
        // consumer.
        return belsavioRepository.callSearchApi(Parse().getSearchData(
                searchText,catID,page,limit))
                .map {
                    if (it.isSuccessful) {
                        RecentData(it.body(), "Top 10 Users")
                    } else {
                        val message = JSONObject(it.errorBody()!!.string()).getString("message")
                        RecentData(it.body(), message, HttpException(it))
                    }
                }
                .onErrorReturn {
                    RecentData(null, "An error occurred", it)
                }


    }

    fun callSendMailApi(username : String,userEmail : String,userPhone : String,comments : String,
                        url : String,title : String): Observable<ImgData> {
        // Yields ImgData, the same wrapper type that cvUpload returns.
        return belsavioRepository.callSendMailApi(Parse().getMailData(username,userEmail, userPhone,
                comments , url,title))
                .map {
                    if (it.isSuccessful) {
                        ImgData(it.body(), "Top 10 Users")
                    } else {
                        val message = JSONObject(it.errorBody()!!.string()).getString("message")
                        ImgData(it.body(), message, HttpException(it))
                    }
                }
                .onErrorReturn {
                    ImgData(null, "An error occurred", it)
                }
    }

    fun callJobItemsApi() : Observable<ApplyJobData> {
        // Always requests with the fixed id 0; this method takes no arguments.
        return belsavioRepository.callJobItemsApi(Parse().getCatId( 0 ))
                .map {
                    if (it.isSuccessful) {
                        ApplyJobData(it.body() ,"Top 10 Users")
                    } else {
                        val message = JSONObject(it.errorBody()!!.string()).getString("message")
                        ApplyJobData(it.body(), message, HttpException(it))
                    }
                }
                .onErrorReturn {
                    ApplyJobData(null, "An error occurred", it)
                }
    }

    fun cvUpload(f: File) : Observable <ImgData>{
        return belsavioRepository.cvUpload(Parse().getCVData(f))
                .map {
                    if (it.isSuccessful) {
                        // If the body is null, the safe call yields null, and toString() on it
                        // gives the text "null" rather than throwing.
                        val message = it.body()?.message.toString()
                        ImgData(it.body(), message)
                    } else {
                        val message = JSONObject(it.errorBody()!!.string()).getString("message")
                        ImgData(it.body(), message, HttpException(it))
                    }
                }
                .onErrorReturn {
                    ImgData(null, "An error occurred", it)
                }
    }

    fun callApplyJobApi(user_name_job : String,user_email_job : String,
                        user_phone_job : String,expectation : String,commitment:
                        String, notice_period : String, visa_status: String,cv_summary : String,
                        postId : String?,toUserId : String?, cvfile : String,
                        title : String?)
                    : Observable<ApplyJobData> {
        // The twelve arguments reach Parse in the same order they are declared; postId, toUserId
        // and title may be null.
        return belsavioRepository.callApplyJobApi(Parse().getApplyJobData(user_name_job,user_email_job
        ,user_phone_job ,expectation ,commitment ,notice_period ,visa_status,cv_summary
        ,postId ,toUserId,cvfile,title))
                .map {
                    if (it.isSuccessful) {
                        // As in cvUpload, a success takes its message from the server's body, not
                        // from the fixed label.
                        val message = it.body()?.message.toString()
                        ApplyJobData(it.body(), message)
                    } else {
                        val message = JSONObject(it.errorBody()!!.string()).getString("message")
                        ApplyJobData(it.body(), message, HttpException(it))
                    }
                }
                .onErrorReturn {
                    // Like the other methods, failures arrive as a wrapper with null data, so
                    // subscribers must check it instead of relying on onError.
                    ApplyJobData(null, "An error occurred", it)
                }
    }
}
