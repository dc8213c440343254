/*
 * Pairs a message with an optional list of meta items; both default to null.
 */
package com.belsavio.app.data.model.catmeta

data class CatMeta(val message: String? = null, val cat_meta: List<CatMetaItem>? = null)
