/*
 * Reads and writes login state, user profile fields and category selections through
 * GlobalPreferManager, under fixed keys. The class keeps no fields of its own, so every subclass
 * instance reads and writes the same stored values. Integer ids for categories are stored as their
 * string form. Most string getters fall back to an empty string when nothing is stored.
 */
package com.belsavio.app.base

import com.belsavio.app.data.model.login.User
import com.belsavio.app.data.pref.GlobalPreferManager

open class BaseViewModel {
    fun getStateId(): Int? {
        // Falls back to 2 when no STATE_ID has been stored.
        return GlobalPreferManager.getInt("STATE_ID", 2)
    }

    fun setStateId(stateId: Int) {
        GlobalPreferManager.setInt("STATE_ID", stateId)
    }

    fun setLoggedIn(loggedIn: Boolean) {
        GlobalPreferManager.setBoolean("IS_LOGGED_IN", loggedIn)
    }

    fun isLoggedIn(): Boolean {
        return GlobalPreferManager.getBoolean("IS_LOGGED_IN", false)
    }

    /**
     * Saves each profile field under its own key, overwriting what an earlier login stored. The
     * name fields go through string templates, so they are stored as text.
     */
    fun setUserData(user: User?) {
        GlobalPreferManager.setString("USER_ID", user?.id)
        GlobalPreferManager.setString("FIRST_NAME", "${user?.first_name}")
        GlobalPreferManager.setString("LAST_NAME", "${user?.last_name}")
        GlobalPreferManager.setString("USER_GENDER", user?.gender)
        GlobalPreferManager.setString("USER_PHOTO", user?.profile_photo)
        GlobalPreferManager.setString("USER_EMAIL", user?.user_email)
        // The phone number is the part of the user name after the first "_"
        GlobalPreferManager.setString("USER_PHONE", user?.user_name?.split("_")?.get(1))
    }

    /**
     * Writes empty strings rather than removing the keys, so getters return "", the same as their
     * defaults, and it also marks the user as logged out.
     */
    fun clearUserData() {
        GlobalPreferManager.setString("USER_ID", "")
        GlobalPreferManager.setString("FIRST_NAME", "")
        GlobalPreferManager.setString("LAST_NAME", "")
        GlobalPreferManager.setString("USER_GENDER", "")
        GlobalPreferManager.setString("USER_PHOTO", "")
        GlobalPreferManager.setString("USER_EMAIL", "")
        GlobalPreferManager.setString("USER_PHONE", "")
        setLoggedIn(false)
    }

    /**
     * Joins first and last name with one space. For example, "Ann" and "Lee" give "Ann Lee", while
     * two empty values give a single space.
     */
    fun getUserName(): String {
        val fName = GlobalPreferManager.getString("FIRST_NAME", "")
        val lName = GlobalPreferManager.getString("LAST_NAME", "")
        return "$fName $lName"
    }

    fun getUserId(): String? {
        return GlobalPreferManager.getString("USER_ID", "")
    }

    fun getUserEmail(): String? {
        return GlobalPreferManager.getString("USER_EMAIL", "")
    }

    /**
     * The id is stored through a string template, so 5 is saved as "5", and getPlaceAdParentId
     * returns that text rather than an Int.
     */
    fun setPlaceAdParentId(parentId: Int?) {
        GlobalPreferManager.setString("PLACE_AD_PARENT_ID", "$parentId")
    }

    fun getPlaceAdParentId(): String? {
        return GlobalPreferManager.getString("PLACE_AD_PARENT_ID", "")
    }

    fun setPlaceAdSubCatId(subCatId: Int?) {
        GlobalPreferManager.setString("PLACE_AD_SUB_CAT_ID", "$subCatId")
    }

    fun getPlaceAdSubCatId(): String? {
        return GlobalPreferManager.getString("PLACE_AD_SUB_CAT_ID", "")
    }

    /**
     * The API ids use keys of their own, so they are stored apart from the place-ad selections and
     * setting one pair leaves the other pair unchanged.
     */
    fun setApiParentCatId(parentId: Int?) {
        GlobalPreferManager.setString("API_PARENT_ID", "$parentId")
    }

    fun getApiParentCatId(): String? {
        return GlobalPreferManager.getString("API_PARENT_ID", "")
    }

    fun setApiCatId(catId: Int?) {
        GlobalPreferManager.setString("API_SUBCAT_ID", "$catId")
    }

    fun getApiCatId(): String? {
        return GlobalPreferManager.getString("API_SUBCAT_ID", "")
    }
}
