// Stand-in for the AlertView library: a title, a message and one button per action, shown as a
// bottom sheet or a centred dialog.
package com.belsavio.app.libs.alertview

import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.belsavio.app.libs.alertview.enums.AlertActionStyle
import com.belsavio.app.libs.alertview.enums.AlertStyle
import com.belsavio.app.libs.alertview.objects.AlertAction

/**
 * An empty title is left out. Buttons appear in the order their actions were added.
 */
class AlertView(
    private val title: String,
    private val message: String,
    private val style: AlertStyle
) {

    private val actions = ArrayList<AlertAction>()

    fun addAction(action: AlertAction) {
        actions.add(action)
    }

    fun show(activity: AppCompatActivity) {
        val density = activity.resources.displayMetrics.density
        fun dp(value: Int) = (value * density).toInt()

        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(16), dp(16), dp(8))
        }

        if (title.isNotEmpty()) {
            content.addView(TextView(activity).apply {
                text = title
                textSize = 18f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(Color.BLACK)
                gravity = Gravity.CENTER
            })
        }

        content.addView(TextView(activity).apply {
            text = message
            textSize = 14f
            setTextColor(Color.DKGRAY)
            gravity = Gravity.CENTER
            setPadding(0, dp(8), 0, dp(8))
        })

        for (action in actions) {
            content.addView(
                Button(activity).apply {
                    text = action.title
                    isAllCaps = false
                    setBackgroundColor(Color.TRANSPARENT)
                    val negative = action.style == AlertActionStyle.NEGATIVE
                    setTextColor(if (negative) NEGATIVE_COLOR else DEFAULT_COLOR)
                    setOnClickListener {
                        dialog.dismiss()
                        action.action(action)
                    }
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
        }

        dialog.setContentView(content)
        // The window is set up after setContentView, which installs the decor with the theme's
        // own size.
        dialog.window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable(Color.WHITE))
            if (style == AlertStyle.BOTTOM_SHEET) {
                window.setGravity(Gravity.BOTTOM)
                window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            } else {
                window.setGravity(Gravity.CENTER)
                window.setLayout(
                    (activity.resources.displayMetrics.widthPixels * 0.85f).toInt(),
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
        }
        dialog.show()
    }

    companion object {
        private val DEFAULT_COLOR = Color.rgb(0x19, 0x76, 0xD2)
        private val NEGATIVE_COLOR = Color.rgb(0xD3, 0x2F, 0x2F)
    }
}
