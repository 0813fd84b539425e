/*
 * Draws 27 equal rows, an up arrow followed by A to Z, and maps a touch's y position to a row.
 * Each move into a new row updates the attached text view and calls the listener once. Lifting or
 * cancelling hides the view and resets the row, so the next touch reports again.
 */
package com.jalsavan.incomingcalllock.scrollbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

/**
 * Letters drawn down the side of a list; touching or dragging over one reports it to the listener
 * and shows it in the attached text view until the finger lifts.
 */
class FastScroller @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    companion object {
        const val TOP_SECTION = "↑"
        private val SECTIONS = arrayOf(TOP_SECTION) + ('A'..'Z').map { it.toString() }
    }

    private var listener: ((String) -> Unit)? = null
    private var textView: TextView? = null
    /**
     * -1 means no row; it is reset on release, so the first row of a new touch always counts as a
     * change.
     */
    private var current = -1
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.DKGRAY
        textAlign = Paint.Align.CENTER
        textSize = 11 * resources.displayMetrics.scaledDensity
    }

    fun setOnTouchingLetterChangedListener(listener: (String) -> Unit) {
        this.listener = listener
    }

    fun setTextView(textView: TextView?) {
        this.textView = textView
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Each row gets an equal share of the height, for example 540 px / 27 rows = 20 px.
        val rowHeight = height.toFloat() / SECTIONS.size
        for (i in SECTIONS.indices) {
            // drawText places the baseline, so a third of the text size is added to the row's
            // middle to roughly centre the glyph.
            canvas.drawText(SECTIONS[i], width / 2f, rowHeight * i + rowHeight / 2 + paint.textSize / 3, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // For example, y = 110 in a 540 px view gives 110/540*27 = 5.5, truncated to 5, which is
        // "E". coerceIn keeps drags above or below the view on the first or last row.
        val index = (event.y / height * SECTIONS.size).toInt().coerceIn(0, SECTIONS.size - 1)
        when (event.action) {
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                current = -1
                textView?.visibility = GONE
            }
            else -> if (index != current) {
                current = index
                textView?.text = SECTIONS[index]
                textView?.visibility = VISIBLE
                listener?.invoke(SECTIONS[index])
            }
        }
        // Returning true claims the whole gesture, so move and up events keep arriving here.
        return true
    }
}
