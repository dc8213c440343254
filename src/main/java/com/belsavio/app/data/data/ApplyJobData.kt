/*
 * Bundles nullable ApplyJobItems with a message and an error that defaults to null.
 */
package com.belsavio.app.data.data

import com.belsavio.app.data.model.applyjobitem.ApplyJobItems

data class ApplyJobData(
        val applyJobItems: ApplyJobItems?,
        val message: String,
        val error: Throwable? = null
)
