package com.belsavio.app.libs.materialspinner

import android.content.Context
import com.jaredrummler.materialspinner.MaterialSpinner

/**
 * The app's spinner for the place-ad form's dynamic fields: a MaterialSpinner made in code.
 */
class MaterialSpinnerLan(context: Context?) : MaterialSpinner(context)
