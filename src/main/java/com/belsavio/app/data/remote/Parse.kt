/*
 * Builds the request bodies that BelsavioApi takes. Most methods fill a fresh Gson JsonObject
 * under fixed keys and turn it into an application/json RequestBody. Two methods wrap a File as a
 * multipart part, and one wraps a plain string. There is no state, so calls can come in any order,
 * and a few values are read from GlobalPreferManager or the clock at call time instead of being
 * passed in.
 */
package com.belsavio.app.data.remote

import com.belsavio.app.data.pref.GlobalPreferManager
import com.google.gson.JsonObject
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * Has no fields, so one instance can be shared or a new one made per call; every method reads only
 * its arguments, the clock or GlobalPreferManager.
 */
@Suppress("PackageDirectoryMismatch")
class Parse {

    fun getonlyTokenData(token: String?): RequestBody {
        val jsonObject = JsonObject()

        // The stored token is sent; the argument is not used.
        jsonObject.addProperty("token", GlobalPreferManager.getToken())


        // When built from a String with a media type that names no charset, OkHttp adds
        // charset=utf-8, so the body goes out as UTF-8 JSON.
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString())
    }

    /**
     * Like getonlyTokenData, but adds mobile and otp first; all three values are JSON strings, and
     * the token again comes from preferences rather than from an argument.
     */
    fun otpValidData(mobile: String, otp: String): RequestBody {
        val jsonObject = JsonObject()

        jsonObject.addProperty("mobile", mobile)
        jsonObject.addProperty("otp", otp)
        jsonObject.addProperty("token", GlobalPreferManager.getToken())


        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString())
    }

    fun dummyData(): RequestBody {
        val jsonObject = JsonObject()

        jsonObject.addProperty("name", "hi")
        jsonObject.addProperty("salary", "hi")
        jsonObject.addProperty("age", "hi")
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString())
    }

    fun tripsData(status: String): RequestBody {
        val jsonObject = JsonObject()

        jsonObject.addProperty("status", status)

        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString())
    }

    /**
     * The argument is sent under the key parent_id as a JSON number, so 5 gives {"parent_id":5}.
     */
    fun getProductId(parentId: Int): RequestBody {
        val jsonObject = JsonObject()
        jsonObject.addProperty("parent_id", parentId)
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString())
    }

    fun getCatId(catId: Int): RequestBody {
        val jsonObject = JsonObject()
        jsonObject.addProperty("cat_id", catId)
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString())
    }

    /**
     * A null stateId is kept, not dropped: Gson stores it as JsonNull and JsonObject.toString
     * writes nulls. So (10, 1, null) gives {"_limit":10,"_page":1,"state_id":null}.
     */
    fun getRecentAdParam(limit: Int, page: Int, stateId: Int?): RequestBody {
        val jsonObject = JsonObject()
        jsonObject.addProperty("_limit", limit)
        jsonObject.addProperty("_page", page)
        jsonObject.addProperty("state_id", stateId)
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString())
    }

    fun getLoginPrams(username: String, password: String): RequestBody {
        val jsonObject = JsonObject()
        jsonObject.addProperty("user_name", username)
        jsonObject.addProperty("password", password)
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString())
    }

    fun getLocationPrams(parentCountry: Int): RequestBody {
        val jsonObject = JsonObject()
        jsonObject.addProperty("parent_country", parentCountry)
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString())
    }

    fun getCatMetaPrams(catId: Int): RequestBody {
        val jsonObject = JsonObject()
        jsonObject.addProperty("cat_id", catId)
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString())
    }

    /**
     * Keys are written in insertion order, so the body starts with _limit. limit, page and stateId
     * may each be null and then appear as null, while catId is always a number.
     */
    fun getAdsApi(catId: Int, stateId: Int?, limit: Int?, page: Int?): RequestBody {
        val jsonObject = JsonObject()

        jsonObject.addProperty("_limit", limit)
        jsonObject.addProperty("_page", page)
        jsonObject.addProperty("state_id", stateId)
        jsonObject.addProperty("cat_id", catId)
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString())
    }

    fun getDetailData(postId: Int): RequestBody {
        val jsonObject = JsonObject()

        jsonObject.addProperty("post_id", postId)
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString())
    }

    /**
     * Uses the keys query and pcat rather than the cat_id key of the other category bodies; page
     * and limit are sent as numbers.
     */
    fun getSearchData(
        searchText: String,
        catId: Int,
        page: Int,
        limit: Int
    ): RequestBody {

        val jsonObject = JsonObject()

        jsonObject.addProperty("query", searchText)
        jsonObject.addProperty("pcat", catId)
        jsonObject.addProperty("_page", page)
        jsonObject.addProperty("_limit", limit)

        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString())
    }

    /**
     * Each snake_case parameter goes out under its own name, except selectedNationalityID, which
     * is sent as nationality. user_type and nationality are JSON numbers; the rest are strings.
     */
    fun getRegisterParams(
        user_type: Int,
        first_name: String,
        last_name: String,
        gender: String,
        profile_photo: String,
        user_name: String,
        user_email: String,
        phone: String,
        password: String,

        remember_me_key: String,
        recovery_key: String,
        confirmation_key: String,
        selectedNationalityID: Int

    ): RequestBody {
        val jsonObject = JsonObject()
        jsonObject.addProperty("user_type", user_type)
        jsonObject.addProperty("first_name", first_name)
        jsonObject.addProperty("last_name", last_name)
        jsonObject.addProperty("gender", gender)
        jsonObject.addProperty("profile_photo", profile_photo)
        jsonObject.addProperty("user_name", user_name)
        jsonObject.addProperty("user_email", user_email)
        jsonObject.addProperty("phone", phone)
        jsonObject.addProperty("password", password)

        jsonObject.addProperty("remember_me_key", remember_me_key)
        jsonObject.addProperty("recovery_key", recovery_key)
        jsonObject.addProperty("confirmation_key", confirmation_key)
        jsonObject.addProperty("nationality", selectedNationalityID)
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString())
    }

    /**
     * The file is not read here: OkHttp streams it when the request is written, so a missing or
     * unreadable file fails the call, not this method.
     */
    fun getImageData(f: File): MultipartBody.Part {
        val requestFile: RequestBody = RequestBody.create(MediaType.parse("image/*"), f)

        // The form field is img, and only the last path segment is sent as the file name; for
        // example, /cache/a/photo.jpg is sent as photo.jpg.
        return MultipartBody.Part.createFormData("img", f.getName(), requestFile)
    }

    /**
     * Makes the bare text/plain body, with UTF-8 added by OkHttp, that goes into the filename part
     * of uploadImage.
     */
    fun getFileName(fileName: String): RequestBody {
        return RequestBody.create(MediaType.parse("text/plain"), fileName)
    }

    /**
     * The JsonObject is turned into a string now, so changing it after this call does not alter
     * the body already built.
     */
    fun getCreatePostData(basicInfoJson: JsonObject): RequestBody {
        return RequestBody.create(MediaType.parse("application/json"), basicInfoJson.toString())
    }

    /**
     * Parameters are renamed on the way out: username, userEmail and userPhone become sender_name,
     * sender_email and sender_phone.
     */
    fun getMailData(
        username: String,
        userEmail: String,
        userPhone: String,
        comments: String,
        url: String,
        title: String,
    ): RequestBody {
        val jsonObject = JsonObject()

        jsonObject.addProperty("sender_name", username)
        jsonObject.addProperty("sender_email", userEmail)
        jsonObject.addProperty("sender_phone", userPhone)
        jsonObject.addProperty("comments", comments)
        jsonObject.addProperty("url", url)
        jsonObject.addProperty("title", title)
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString())

    }

    fun getUserData(userId: String?, limit: Int, page: Int): RequestBody {
        val jsonObject = JsonObject()

        jsonObject.addProperty("user_id", userId)
        jsonObject.addProperty("_limit", limit)
        jsonObject.addProperty("_page", page)
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString())
    }

    fun getCVData(f: File): MultipartBody.Part {
        val requestFile: RequestBody = RequestBody.create(MediaType.parse("*/*"), f)
        return MultipartBody.Part.createFormData("cv", f.name, requestFile)
    }

    fun getApplyJobData(
        user_name_job: String,
        user_email_job: String,
        user_phone_job: String,
        expectation: String,
        commitment: String,
        notice_period: String,
        visa_status: String,
        cv_summary: String,
        postId: String?,
        toUserId: String?,
        cvfile: String,
        title: String?,
        ): RequestBody {
        val jsonObject = JsonObject()


        // from_id is read from preferences under USER_ID when the body is built, not taken from a
        // parameter.
        jsonObject.addProperty("from_id", GlobalPreferManager.getString("USER_ID", ""))
        jsonObject.addProperty("to_id", toUserId)
        jsonObject.addProperty("post_id", postId)
        // Epoch milliseconds as a decimal string, taken when the body is built rather than when it
        // is sent.
        jsonObject.addProperty("creation_time", System.currentTimeMillis().toString())
        jsonObject.addProperty("user_name", user_name_job)
        jsonObject.addProperty("user_email", user_email_job)
        jsonObject.addProperty("user_phone", user_phone_job)
        jsonObject.addProperty("salary_expectations", expectation)
        jsonObject.addProperty("commitment", commitment)
        jsonObject.addProperty("notice_period", notice_period)
        jsonObject.addProperty("visa_status", visa_status)
        jsonObject.addProperty("cv_summary", cv_summary)
        jsonObject.addProperty("cv_file", cvfile)
        // Nullable postId, toUserId and title become JSON null; remarks is always sent as an empty
        // string.
        jsonObject.addProperty("title", title)
        jsonObject.addProperty("remarks", "")
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString())
    }

    fun getForgotParams(username: String): RequestBody {
        val jsonObject = JsonObject()
        // The argument named username is sent under the key user_email.
        jsonObject.addProperty("user_email", username)
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString())
    }


}
