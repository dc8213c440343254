/*
 * Bundles a nullable Img with a message and an optional error.
 */
package com.belsavio.app.data.data

import com.belsavio.app.data.model.imgupload.Img

data class ImgData(
        val img: Img?,
        val message: String,
        val error: Throwable? = null
)
