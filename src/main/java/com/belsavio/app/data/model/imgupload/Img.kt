/*
 * Carries a filename and a message, both nullable strings defaulting to null.
 */
package com.belsavio.app.data.model.imgupload

data class Img(

	val filename: String? = null,

	val message: String? = null
)
