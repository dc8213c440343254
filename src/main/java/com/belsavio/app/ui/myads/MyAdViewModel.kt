/*
 * Wraps each repository call used by the ad screens. It builds the request with a fresh Parse
 * helper, then maps each Retrofit Response into a data holder carrying the body, a message and an
 * optional throwable. Successful responses keep the body. Error responses take their text from the
 * "message" field of the JSON error body and attach an HttpException. Any error in the stream,
 * including one raised while reading that error body, becomes a holder with a null body and a
 * generic message, so subscribers get a failure as a normal emitted value rather than an onError
 * signal.
 */
package com.belsavio.app.ui.myads

import android.widget.EditText

import com.belsavio.app.base.BaseViewModel
import com.belsavio.app.data.BelsavioRepository
import com.belsavio.app.data.data.CatAdItemData
import com.belsavio.app.data.data.CatListData
import com.belsavio.app.data.data.ImgData
import com.belsavio.app.data.data.LocationData
import com.belsavio.app.data.data.RecentData
import com.belsavio.app.data.model.cats.Category
import com.belsavio.app.data.model.imgupload.Img
import com.belsavio.app.data.model.location.Location
import com.belsavio.app.data.model.placeaditem.PlaceAdItem
import com.belsavio.app.data.model.recentad.RecentAd
import com.belsavio.app.data.remote.Parse
import com.google.gson.JsonObject

import io.reactivex.Observable

import java.io.File

import org.json.JSONObject

import retrofit2.HttpException
import retrofit2.Response

/**
 * Holds no state of its own beyond the injected repository, so every method can be called in any
 * order and any number of times.
 */
class MyAdViewModel(var belsavioRepository: BelsavioRepository) : BaseViewModel() {

    fun callGetCategories(parentId: Int): Observable<CatListData> {
        // parentId is passed through Parse().getProductId to form the category request; each call
        // builds a new Parse instance.
        return belsavioRepository.callGetCategories(Parse().getProductId(parentId))
            .map { myData: Response<Category> ->
                if (myData.isSuccessful) {
                    val resp: Category? = myData.body()
                    // Only the body and message are given, so the remaining constructor arguments
                    // of CatListData keep their defaults on success.
                    CatListData(resp, message = "Top 10 Users")
                } else {
                    // Retrofit returns a null body() for a non-2xx response, so resp is normally
                    // null on this branch.
                    val resp: Category? = myData.body()
                    //handling the custom error message received from the API
                    val error: String = JSONObject(
                        myData.errorBody()!!.string()
                    ).getString("message")
                    // For example, a 404 whose error body is {"message":"Not found"} yields
                    // CatListData(null, "Not found", HttpException). A body that is not JSON or
                    // lacks "message" throws JSONException inside map, and onErrorReturn below
                    // then supplies "An error occurred".
                    val t: Throwable = HttpException(myData)
                    CatListData(resp, error, t)
                }
            }
            .onErrorReturn { t: Throwable ->
                CatListData(null, "An error occurred", t)
            }
    }

    fun callGetCatItems(catId: Int): Observable<CatAdItemData> {
        // Uses the same success and error mapping as callGetCategories, with the category id
        // converted by Parse().getCatId.
        return belsavioRepository.callGetCatAdItems(Parse().getCatId(catId))
            .map { myData: Response<PlaceAdItem> ->
                if (myData.isSuccessful) {
                    val resp: PlaceAdItem? = myData.body()
                    CatAdItemData(resp, message = "Top 10 Users")
                } else {
                    val resp: PlaceAdItem? = myData.body()
                    //handling the custom error message received from the API
                    val error: String = JSONObject(
                        myData.errorBody()!!.string()
                    ).getString("message")
                    val t: Throwable = HttpException(myData)
                    CatAdItemData(resp, error, t)
                }
            }
            .onErrorReturn { t: Throwable ->
                CatAdItemData(null, "An error occurred", t)
            }
    }

    fun callLocationsApi(parentCountry: Int): Observable<LocationData> {
        // parentCountry is handed to Parse().getLocationPrams, and the result is wrapped in
        // LocationData.
        return belsavioRepository.callLocationApi(Parse().getLocationPrams(parentCountry))
            .map { myData: Response<Location> ->
                if (myData.isSuccessful) {
                    val resp: Location? = myData.body()
                    LocationData(resp, message = "Top 10 Users")
                } else {
                    val resp: Location? = myData.body()
                    //handling the custom error message received from the API
                    val error: String = JSONObject(
                        myData.errorBody()!!.string()
                    ).getString("message")
                    val t: Throwable = HttpException(myData)
                    LocationData(resp, error, t)
                }
            }
            .onErrorReturn { t: Throwable ->
                LocationData(null, "An error occurred", t)
            }
    }

    fun callStatesApi(): Observable<LocationData> {
        // Takes no arguments and sends no built parameters, but maps its Response<Location> the
        // same way as callLocationsApi.
        return belsavioRepository.callStatesApi()
            .map { myData: Response<Location> ->
                if (myData.isSuccessful) {
                    val resp: Location? = myData.body()
                    LocationData(resp, message = "Top 10 Users")
                } else {
                    val resp: Location? = myData.body()
                    //handling the custom error message received from the API
                    val error: String = JSONObject(
                        myData.errorBody()!!.string()
                    ).getString("message")
                    val t: Throwable = HttpException(myData)
                    LocationData(resp, error, t)
                }
            }
            .onErrorReturn { t: Throwable ->
                LocationData(null, "An error occurred", t)
            }
    }

    fun imageUpload(f: File, fileName: String): Observable<ImgData> {
        // Two separate Parse calls build the upload parts: one from the file itself and one from
        // the given file name.
        return belsavioRepository.imageUpload(
            Parse().getImageData(f),
            Parse().getFileName(fileName)
        ).map { myData: Response<Img> ->
            if (myData.isSuccessful) {
                val resp: Img? = myData.body()
                ImgData(resp, message = "Top 10 Users")
            } else {
                val resp: Img? = myData.body()
                //handling the custom error message received from the API
                val error: String = JSONObject(
                    myData.errorBody()!!.string()
                ).getString("message")
                val t: Throwable = HttpException(myData)
                ImgData(resp, error, t)
            }
        }.onErrorReturn { t: Throwable ->
            ImgData(null, "An error occurred", t)
        }
    }

    fun callCreatePostApi(basicInfoJson: JsonObject): Observable<ImgData> {
        // Reuses ImgData as the holder because the create-post endpoint returns the same Img model
        // as the image upload.
        return belsavioRepository.callCreatePostApi(
            Parse().getCreatePostData(basicInfoJson)
        ).map { myData: Response<Img> ->
            if (myData.isSuccessful) {
                val resp: Img? = myData.body()
                ImgData(resp, message = "Top 10 Users")
            } else {
                val resp: Img? = myData.body()
                //handling the custom error message received from the API
                val error: String = JSONObject(
                    myData.errorBody()!!.string()
                ).getString("message")
                val t: Throwable = HttpException(myData)
                ImgData(resp, error, t)
            }
        }.onErrorReturn { t: Throwable ->
            ImgData(null, "An error occurred", t)
        }
    }

    fun callGetMyAds(limit: Int, page: Int): Observable<RecentData> {
        // The request combines the current user id with limit and page, which are passed
        // unchanged. For example, limit 10 and page 2 ask for that user's second page of ten ads.
        return belsavioRepository.callGetMyAds(Parse().getUserData(getUserId(), limit, page))
            .map { myData: Response<RecentAd> ->
                if (myData.isSuccessful) {
                    val resp: RecentAd? = myData.body()
                    RecentData(resp, message = "Top 10 Users")
                } else {
                    val resp: RecentAd? = myData.body()
                    //handling the custom error message received from the API
                    val error: String = JSONObject(
                        myData.errorBody()!!.string()
                    ).getString("message")
                    val t: Throwable = HttpException(myData)
                    RecentData(resp, error, t)
                }
            }
            .onErrorReturn { t: Throwable ->
                RecentData(null, "An error occurred", t)
            }
    }

    fun validateOTP(otp: EditText?): Boolean {
        // Returns true once the field holds at least one character, and whitespace counts as
        // content. The chain ends in !!, so the caller must pass a non-null EditText whose text is
        // set.
        return otp?.text?.isNotEmpty()!!
    }

}
