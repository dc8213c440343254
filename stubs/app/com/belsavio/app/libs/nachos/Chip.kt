// Stand-in for the Nachos library: a chip, kept as a span over its text in a NachoTextView and
// drawn as a grey rounded box.
package com.belsavio.app.libs.nachos

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.style.ReplacementSpan

import kotlin.math.roundToInt

class Chip(val text: CharSequence) : ReplacementSpan() {

    override fun getSize(
        paint: Paint,
        source: CharSequence?,
        start: Int,
        end: Int,
        fm: Paint.FontMetricsInt?
    ): Int {
        if (fm != null) paint.getFontMetricsInt(fm)
        return width(paint).roundToInt()
    }

    override fun draw(
        canvas: Canvas,
        source: CharSequence?,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {
        val padding = padding(paint)
        val oldColor = paint.color
        paint.color = Color.LTGRAY
        canvas.drawRoundRect(
            RectF(x, top.toFloat(), x + width(paint), bottom.toFloat()),
            padding,
            padding,
            paint
        )
        paint.color = Color.BLACK
        canvas.drawText(text, 0, text.length, x + padding, y.toFloat(), paint)
        paint.color = oldColor
    }

    private fun padding(paint: Paint) = paint.textSize / 2

    private fun width(paint: Paint) = paint.measureText(text, 0, text.length) + 2 * padding(paint)
}
