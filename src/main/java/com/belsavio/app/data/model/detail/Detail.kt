/*
 * Groups a record, its user, two meta lists and a message; every field is nullable and defaults to
 * null.
 */
package com.belsavio.app.data.model.detail

data class Detail(

    val meta: List<MetaItem?>? = null,

    val record: Record? = null,

    val user: User? = null,

    val user_meta: List<UserMetaItem?>? = null,

    val message: String? = null
)
