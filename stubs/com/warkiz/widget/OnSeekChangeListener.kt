// Stand-in replacement for the unserved IndicatorSeekBar library (OnSeekChangeListener), written from
// its callers (ThemesActivity).
package com.warkiz.widget

interface OnSeekChangeListener {
    fun onSeeking(seekParams: SeekParams)
    fun onStartTrackingTouch(seekBar: IndicatorSeekBar)
    fun onStopTrackingTouch(seekBar: IndicatorSeekBar)
}
