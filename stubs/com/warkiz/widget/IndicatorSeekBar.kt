// Stand-in replacement for the unserved IndicatorSeekBar library (IndicatorSeekBar), written from its
// callers (ThemesActivity): a seek bar that tells its listener the progress while it moves and shows
// the progress above the thumb in the format given ("${PROGRESS}" is replaced by the progress).
package com.warkiz.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatSeekBar

class IndicatorSeekBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.seekBarStyle
) : AppCompatSeekBar(context, attrs, defStyleAttr) {

    private var indicatorFormat: String? = null
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 12f * resources.displayMetrics.scaledDensity
        textAlign = Paint.Align.CENTER
        // White: the bar sits on the theme editor's dark panel.
        color = 0xFFFFFFFF.toInt()
    }

    init {
        // Room above the track for the indicator text.
        setPadding(paddingLeft, paddingTop + textPaint.textSize.toInt(), paddingRight, paddingBottom)
    }

    fun setOnSeekChangeListener(listener: OnSeekChangeListener?) {
        setOnSeekBarChangeListener(if (listener == null) null else object : OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The fromUser flag is dropped and SeekParams gets only the progress, whereas the
                // library's SeekParams also carries fromUser.
                listener.onSeeking(SeekParams(progress))
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                listener.onStartTrackingTouch(this@IndicatorSeekBar)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                listener.onStopTrackingTouch(this@IndicatorSeekBar)
            }
        })
    }

    fun setIndicatorTextFormat(format: String) {
        indicatorFormat = format
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val format = indicatorFormat ?: return
        val thumbX = paddingLeft - thumbOffset + (thumb?.bounds?.centerX() ?: 0)
        // Only ${PROGRESS} is replaced here, whereas the library also fills ${TICK_TEXT}.
        canvas.drawText(format.replace("\${PROGRESS}", progress.toString()), thumbX.toFloat(), textPaint.textSize, textPaint)
    }
}
