/*
 * Formats an optional epoch timestamp with a caller-supplied SimpleDateFormat pattern, returning
 * "--" when no timestamp is given.
 */
package com.belsavio.app.utils

import java.text.SimpleDateFormat
import java.util.Date

class CommonUtils {

    companion object {
        fun convertEpoch(epoch: Long?, output: String): String {
            try {
                val sdf = SimpleDateFormat(output)
                // Date takes milliseconds, so epoch 0 with pattern "yyyy" gives "1970" in most
                // default time zones.
                val netDate = epoch?.let { Date(it) }
                // A null epoch makes format() throw, which maps to "--"
                return sdf.format(netDate)
            }catch (e:NullPointerException){
                return "--"
            }
        }
    }
}
