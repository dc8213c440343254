/*
 * Wraps repository calls in RxJava Observables whose failures come out as result objects rather
 * than errors. Each call method builds its request arguments with Parse. A successful Retrofit
 * response becomes a wrapper holding the body. On an HTTP failure, the method reads the message
 * from the JSON error body and attaches an HttpException. onErrorReturn turns any thrown error
 * into a wrapper with a null body, a fixed message and the throwable, so subscribers inspect the
 * wrapper instead of handling onError.
 */
package com.belsavio.app.ui.placead

import android.widget.EditText
import com.belsavio.app.base.BaseViewModel
import com.belsavio.app.data.BelsavioRepository
import com.belsavio.app.data.data.CatAdItemData
import com.belsavio.app.data.data.CatListData
import com.belsavio.app.data.data.ImgData
import com.belsavio.app.data.data.LocationData
import com.belsavio.app.data.remote.Parse
import com.google.gson.JsonObject
import io.reactivex.Observable
import org.json.JSONObject
import retrofit2.HttpException
import java.io.File

class PlaceAdViewModel constructor(var belsavioRepository: BelsavioRepository) : BaseViewModel() {

    /**
     * Returns true only when the field's text has at least one character; the non-null assertion
     * requires a non-null field and text.
     */
    fun validateOTP(otp: EditText?): Boolean {
        return otp?.text?.isNotEmpty()!!
    }

    fun callGetCategories(parentId: Int): Observable<CatListData> {

        return belsavioRepository.callGetCategories(Parse().getProductId(parentId)).map{

            if(it.isSuccessful)
                CatListData(it.body(),"Top 10 Users")
            else {
                // The error body must be JSON with a "message" string; otherwise JSONObject or
                // getString throws, and the onErrorReturn below replaces the result with the
                // generic wrapper.
                val jsonObject = JSONObject(it.errorBody()!!.string())
                val errorMessage: String = jsonObject.getString("message")
                // HttpException takes its status code and message from the failed response, so
                // callers can tell HTTP errors apart from other throwables.
                CatListData(it.body(),errorMessage,HttpException(it))
            }

        }.onErrorReturn {CatListData(null,"An error occurred",it) }
    }

    fun callGetCatItems(catId: Int): Observable<CatAdItemData> {

        return belsavioRepository.callGetCatAdItems(Parse().getCatId(catId)).map{

            if(it.isSuccessful)
                CatAdItemData(it.body(),"Top 10 Users")
            else {
                val jsonObject = JSONObject(it.errorBody()!!.string())
                val errorMessage: String = jsonObject.getString("message")
                CatAdItemData(it.body(),errorMessage,HttpException(it))
            }

        }.onErrorReturn {CatAdItemData(null,"An error occurred",it) }
    }

    /**
     * Uses the same success and failure mapping as callGetCategories, with location parameters
     * built from parentCountry.
     */
    fun callLocationsApi(parentCountry: Int): Observable<LocationData> {

        return belsavioRepository.callLocationApi(Parse().getLocationPrams(parentCountry)).map{

            if(it.isSuccessful)
                LocationData(it.body(),"Top 10 Users")
            else {
                val jsonObject = JSONObject(it.errorBody()!!.string())
                val errorMessage: String = jsonObject.getString("message")
                LocationData(it.body(),errorMessage,HttpException(it))
            }

        }.onErrorReturn {LocationData(null,"An error occurred",it) }

    }

    /**
     * Takes no arguments, so the request is fixed by the repository call alone.
     */
    fun callStatesApi(): Observable<LocationData> {

        return belsavioRepository.callStatesApi().map{

            if(it.isSuccessful)
                LocationData(it.body(),"Top 10 Users")
            else {
                val jsonObject = JSONObject(it.errorBody()!!.string())
                val errorMessage: String = jsonObject.getString("message")
                LocationData(it.body(),errorMessage,HttpException(it))
            }

        }.onErrorReturn {LocationData(null,"An error occurred",it) }


    }

    /**
     * Parse builds both the file part and the name part before the upload, and the outcome is
     * reported in an ImgData wrapper.
     */
    fun imageUpload(f: File,fileName:String): Observable<ImgData> {

        return belsavioRepository.imageUpload(Parse().getImageData(f),Parse().getFileName(fileName)).map{

            if(it.isSuccessful)
            {
                ImgData(it.body(),"Top 10 Users")
            }
            else {
                val jsonObject = JSONObject(it.errorBody()!!.string())
                val errorMessage: String = jsonObject.getString("message")
                ImgData(it.body(),errorMessage,HttpException(it))
            }
        }.onErrorReturn { ImgData(null,"An error occurred",it) }

    }

    /**
     * Sends the post details through Parse and reuses the ImgData wrapper that imageUpload
     * returns.
     */
    fun callCreatePostApi(basicInfoJson: JsonObject): Observable<ImgData> {

        return belsavioRepository.callCreatePostApi(Parse().getCreatePostData(basicInfoJson)).map{

            if(it.isSuccessful)
            {
                ImgData(it.body(),"Top 10 Users")
            }
            else {
                val jsonObject = JSONObject(it.errorBody()!!.string())
                val errorMessage: String = jsonObject.getString("message")
                ImgData(it.body(),errorMessage,HttpException(it))
            }
        }.onErrorReturn { ImgData(null,"An error occurred",it) }

    }
}
