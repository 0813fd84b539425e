// Stand-in replacement for the unserved com.takwolf.android.lock9 library (Lock9View), written from its
// callers (PatternActivity, PreviewActivity): a 3x3 grid of dots the user drags across; on release the
// callback gets the drawn dots as a string, dots numbered 1-9 row by row (e.g. "1235").
package com.takwolf.android.lock9

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class Lock9View @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    fun interface CallBack {
        fun onFinish(password: String)
    }

    private var callBack: CallBack? = null
    private val selected = ArrayList<Int>()
    private var fingerX = 0f
    private var fingerY = 0f
    private var touching = false

    /**
     * Colours and sizes are fixed here and the attrs passed to the constructor are never read,
     * unlike the library, which takes node drawables, line colour and line width from its lock9_
     * XML attributes.
     */
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#78909C") }
    private val selectedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#4CAF50") }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#4CAF50")
        strokeWidth = 8f
        strokeCap = Paint.Cap.ROUND
    }

    fun setCallBack(callBack: CallBack?) {
        this.callBack = callBack
    }

    private fun cellWidth() = width / 3f
    private fun cellHeight() = height / 3f
    private fun centerX(index: Int) = cellWidth() * (index % 3) + cellWidth() / 2f
    private fun centerY(index: Int) = cellHeight() * (index / 3) + cellHeight() / 2f
    private fun dotRadius() = minOf(cellWidth(), cellHeight()) / 8f

    /** The dot (0-8) whose touch area holds the point, or -1. */
    private fun dotAt(x: Float, y: Float): Int {
        if (width == 0 || height == 0) return -1
        val hitRadius = minOf(cellWidth(), cellHeight()) / 3f
        for (i in 0 until 9) {
            val dx = x - centerX(i)
            val dy = y - centerY(i)
            if (dx * dx + dy * dy <= hitRadius * hitRadius) return i
        }
        return -1
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        fingerX = event.x
        fingerY = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                selected.clear()
                touching = true
                parent?.requestDisallowInterceptTouchEvent(true)
                addDot(event.x, event.y)
            }
            MotionEvent.ACTION_MOVE -> addDot(event.x, event.y)
            MotionEvent.ACTION_UP -> {
                addDot(event.x, event.y)
                touching = false
                val password = selected.joinToString("") { (it + 1).toString() }
                selected.clear()
                if (password.isNotEmpty()) callBack?.onFinish(password)
            }
            MotionEvent.ACTION_CANCEL -> {
                touching = false
                selected.clear()
            }
        }
        invalidate()
        return true
    }

    private fun addDot(x: Float, y: Float) {
        val dot = dotAt(x, y)
        if (dot < 0 || dot in selected) return
        // A dot passed over on the way (as 2 between 1 and 3) joins the pattern first.
        val last = selected.lastOrNull()
        if (last != null && (last / 3 + dot / 3) % 2 == 0 && (last % 3 + dot % 3) % 2 == 0) {
            val middle = (last + dot) / 2
            if (middle !in selected) selected.add(middle)
        }
        selected.add(dot)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (i in 1 until selected.size) {
            canvas.drawLine(centerX(selected[i - 1]), centerY(selected[i - 1]),
                centerX(selected[i]), centerY(selected[i]), linePaint)
        }
        if (touching && selected.isNotEmpty()) {
            canvas.drawLine(centerX(selected.last()), centerY(selected.last()), fingerX, fingerY, linePaint)
        }
        for (i in 0 until 9) {
            canvas.drawCircle(centerX(i), centerY(i), dotRadius(), if (i in selected) selectedPaint else dotPaint)
        }
    }
}
