/*
 * Collects the server's relative endpoint paths, the API base URL and three absolute file-folder
 * prefixes in one object; the paths are the names that the BelsavioApi annotations refer to, and
 * each folder prefix ends in a slash, so a file name can be appended straight after it.
 */
package com.belsavio.app.data.remote

/**
 * These values stay const because the Retrofit annotations in BelsavioApi need compile-time
 * constants.
 */
@Suppress("SpellCheckingInspection")
object ApiEndPoints {
    const val SENDMAIL = "sendmail2.php"
    /**
     * Ends with a slash, which Retrofit requires of a base URL; relative paths such as SENDMAIL
     * are then added after api/ instead of replacing that last segment.
     */
    const val BASE_URL = "https://api.classifieds.example/app/api/"
    const val CATEGORIES = "categories.php"
    const val CREATEUSER = "createuser.php"
    const val UPLOADIMAGE = "uploadimage.php"
    const val UPLOADCV = "uploadcv.php"
    const val CREATEPOST = "createpost.php"
    const val CATLIST = "get_single_catogery"
    const val GETSINGLE = "getsingle.php"
    const val GETCATMETA = "getcatmeta.php"
    const val GETCATITEMS = "get_cat_items.php"
    const val GETLOCATIONS = "getlocation.php"
    const val IMAGE_URL = "https://files.classifieds.example/uploads/images/"
    const val CV_URL = "https://files.classifieds.example/uploads/cv/"
    const val GALLERY_IMAGE_URL = "https://files.classifieds.example/uploads/gallery/"
    const val APPLYJOB = "applyjob.php"
    const val GETAPPLYJOBITEMS = "get_apply_job_items.php"
    const val CHECKLOGIN = "checklogin.php"
    const val RECENTADS = "recentads.php"
    const val SEARCHPOST = "searchpost.php"
    const val GETADS = "getads.php"
    const val GETMYADS = "getmyads.php"
    const val GETSTATES = "getstates.php"
    const val FORGOTPASS = "forgotpass.php"


    const val DASHBOARD = "categorys"

}
