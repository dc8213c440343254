/*
 * Holds four nullable strings that default to null, so any subset can be given.
 */
package com.belsavio.app.data.model.catmeta

data class CatMetaItem(
    val post_id: String? = null,
    val cat_id: String? = null,
    val id: String? = null,
    val status: String? = null
)
