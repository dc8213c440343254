// Stand-in for the Nachos library: an EditText that turns terminated tokens into chips.
package com.belsavio.app.libs.nachos

import android.content.Context
import android.text.Editable
import android.text.Spanned
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.appcompat.widget.AppCompatEditText

/**
 * Typing a terminator character turns the text since the previous chip into a [Chip] (trimmed)
 * and drops the terminator. Blank text before a terminator is dropped with it.
 */
class NachoTextView : AppCompatEditText {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
        super(context, attrs, defStyleAttr)

    private val terminators = HashSet<Char>()
    private var editChipOnTouch = false
    private var moveChipToEnd = false
    private var chipifyUnterminatedTokens = false

    // Set while this view edits its own text, so the watcher does not react to those edits.
    private var changing = false

    init {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (s != null) chipifyTerminated(s)
            }
        })
    }

    /** The chips in text order. */
    val allChips: List<Chip>
        get() {
            val s = text ?: return emptyList()
            return s.getSpans(0, s.length, Chip::class.java).sortedBy { s.getSpanStart(it) }
        }

    /** [behavior] is accepted but not used: a terminator always ends the current chip. */
    fun addChipTerminator(character: Char, behavior: Int) {
        terminators.add(character)
    }

    /**
     * From now on a tap on a chip turns it back into plain text, moved to the end of the text when
     * [moveChipToEnd]. With [chipifyUnterminatedTokens], unterminated text after the last chip is
     * made a chip first.
     */
    fun enableEditChipOnTouch(moveChipToEnd: Boolean, chipifyUnterminatedTokens: Boolean) {
        editChipOnTouch = true
        this.moveChipToEnd = moveChipToEnd
        this.chipifyUnterminatedTokens = chipifyUnterminatedTokens
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val handled = super.onTouchEvent(event)
        if (editChipOnTouch && event.action == MotionEvent.ACTION_UP) {
            val s = text
            val chip = chipAt(event.x, event.y)
            if (s != null && chip != null) editChip(s, chip)
        }
        return handled
    }

    private fun chipifyTerminated(s: Editable) {
        if (changing || terminators.isEmpty()) return
        changing = true
        try {
            var i = 0
            while (i < s.length) {
                if (s[i] in terminators && s.getSpans(i, i + 1, Chip::class.java).isEmpty()) {
                    i = chipify(s, tokenStart(s, i), i, i + 1)
                } else {
                    i++
                }
            }
        } finally {
            changing = false
        }
    }

    /** Where the token ending at [end] starts: the end of the chip before it, or 0. */
    private fun tokenStart(s: Editable, end: Int): Int =
        s.getSpans(0, end, Chip::class.java)
            .map { s.getSpanEnd(it) }
            .filter { it <= end }
            .maxOrNull() ?: 0

    /**
     * Replaces start until [replaceEnd] with the trimmed token from start until [tokenEnd] and
     * marks it as a chip. Returns the index just after it.
     */
    private fun chipify(s: Editable, start: Int, tokenEnd: Int, replaceEnd: Int): Int {
        val token = s.subSequence(start, tokenEnd).toString().trim()
        if (token.isEmpty()) {
            s.delete(start, replaceEnd)
            return start
        }
        s.replace(start, replaceEnd, token)
        s.setSpan(Chip(token), start, start + token.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return start + token.length
    }

    private fun chipAt(x: Float, y: Float): Chip? {
        val s = text ?: return null
        val textLayout = layout ?: return null
        val line = textLayout.getLineForVertical(y.toInt() - totalPaddingTop + scrollY)
        val lineX = x - totalPaddingLeft + scrollX
        return s.getSpans(0, s.length, Chip::class.java).firstOrNull { chip ->
            val start = s.getSpanStart(chip)
            val left = textLayout.getPrimaryHorizontal(start)
            val width = chip.getSize(paint, s, start, s.getSpanEnd(chip), null)
            textLayout.getLineForOffset(start) == line && lineX >= left && lineX <= left + width
        }
    }

    private fun editChip(s: Editable, chip: Chip) {
        changing = true
        try {
            if (chipifyUnterminatedTokens) {
                val tailStart = tokenStart(s, s.length)
                if (tailStart < s.length) chipify(s, tailStart, s.length, s.length)
            }
            val start = s.getSpanStart(chip)
            val end = s.getSpanEnd(chip)
            if (start < 0) return
            s.removeSpan(chip)
            if (moveChipToEnd) {
                s.delete(start, end)
                s.append(chip.text)
                setSelection(s.length)
            } else {
                setSelection(end)
            }
        } finally {
            changing = false
        }
    }
}
