/*
 * Holds one product entry as plain nullable fields. Quantity, rate, discount and stock are
 * strings, so callers must parse them themselves.
 */
package com.belsavio.app.data.model.catlist

/**
 * The denomination list and each item in it may be null.
 */
data class DataItemCart(

    val quantity: String?,
    val category_name: String?,
    val available_denomination: ArrayList<AvailableDenominationItem?>?,
    val created_at: String?,
    val discount: String?,
    val photo: String?,
    val category_cat_id: String?,
    val product_code: String?,
    val product_name: String?,
    val product_photo: String?,
    val unit: String?,
    val is_deleted: String?,
    val updated_at: String?,
    val rate: String?,
    val product_id: Int?,
    val cat_id: String?,
    val stock: String?

)
