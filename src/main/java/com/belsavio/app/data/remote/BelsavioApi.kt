/*
 * Declares the remote API as a Retrofit interface: each method maps one ApiEndPoints path to an
 * HTTP verb and takes either a prebuilt RequestBody (JSON, or multipart parts like those Parse
 * makes), a single query parameter, or nothing. Every call returns a cold Observable<Response<T>>,
 * so no request is sent until something subscribes. Non-2xx statuses then arrive as a Response
 * whose status the caller must check, and the error channel is left to network or conversion
 * failures.
 */
package com.belsavio.app.data.remote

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
import io.reactivex.Observable
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface BelsavioApi {

    /**
     * Shares the Img response type with the two upload calls and callCreatePostApi, so one model
     * covers all of them.
     */
    @POST(ApiEndPoints.SENDMAIL)
    fun callSendMailApi(@Body mailData: RequestBody): Observable<Response<Img>>

    @POST(ApiEndPoints.CATEGORIES)
    fun callGetCategories(@Body productId: RequestBody): Observable<Response<Category>>

    @GET(ApiEndPoints.DASHBOARD)
    fun dashboardApi(
    ): Observable<Response<Categories>>

    @POST(ApiEndPoints.CREATEUSER)
    fun callRegisterApi(@Body registerParams: RequestBody): Observable<Response<Login>>

    /**
     * Sends two parts: the file part carries its own form name and file name (Parse.getImageData
     * uses img), while filename goes out as a separate text part named filename.
     */
    @Multipart
    @POST(ApiEndPoints.UPLOADIMAGE)
    fun uploadImage(
        @Part requestBodyFile: MultipartBody.Part,
        @Part("filename") filename: RequestBody
    ): Observable<Response<Img>>

    @Multipart
    @POST(ApiEndPoints.UPLOADCV)
    fun cvUpload(
        @Part requestBodyFile: MultipartBody.Part
    ): Observable<Response<Img>>

    @POST(ApiEndPoints.CREATEPOST)
    fun callCreatePostApi(@Body basicInfoJson: RequestBody): Observable<Response<Img>>

    /**
     * This is the only call that takes a query parameter: id is appended to the path as ?id=value,
     * and no body is sent.
     */
    @GET(ApiEndPoints.CATLIST)
    fun callSingleCatApi(
        @Query("id") id: String
    ): Observable<Response<CatList>>

    @POST(ApiEndPoints.GETSINGLE)
    fun callGetDetailsApi(@Body getDetailParam: RequestBody): Observable<Response<Detail>>

    @POST(ApiEndPoints.GETCATMETA)
    fun callGetCatMetaApi(@Body catMetaPrams: RequestBody): Observable<Response<CatMeta>>

    @POST(ApiEndPoints.GETCATITEMS)
    fun callGetAdItems(@Body catId: RequestBody): Observable<Response<PlaceAdItem>>

    @POST(ApiEndPoints.GETLOCATIONS)
    fun callLocationApi(@Body locationPrams: RequestBody): Observable<Response<Location>>

    @POST(ApiEndPoints.APPLYJOB)
    fun callApplyJobApi(@Body applyJobData: RequestBody): Observable<Response<ApplyJobItems>>

    @POST(ApiEndPoints.GETAPPLYJOBITEMS)
    fun callJobItemsApi(@Body catId: RequestBody): Observable<Response<ApplyJobItems>>

    @POST(ApiEndPoints.CHECKLOGIN)
    fun callLoginApi(@Body loginPrams: RequestBody): Observable<Response<Login>>

    @POST(ApiEndPoints.RECENTADS)
    fun callRecentAds(@Body recentAdParam: RequestBody): Observable<Response<RecentAd>>

    @POST(ApiEndPoints.GETMYADS)
    fun callGetMyAds(@Body userData: RequestBody): Observable<Response<RecentAd>>

    @POST(ApiEndPoints.SEARCHPOST)
    fun callSearchApi(@Body searchData: RequestBody): Observable<Response<RecentAd>>

    @POST(ApiEndPoints.GETADS)
    fun callGetAdsApi(@Body catGetAdsPrams: RequestBody): Observable<Response<RecentAd>>

    /**
     * Declared as a POST with no body, so Retrofit sends an empty request body; the result uses
     * the same Location model as callLocationApi.
     */
    @POST(ApiEndPoints.GETSTATES)
    fun callStatesApi(
    ): Observable<Response<Location>>

    @POST(ApiEndPoints.FORGOTPASS)
    fun callForgotPasswordApi(@Body forgotParams: RequestBody): Observable<Response<Login>>


}
