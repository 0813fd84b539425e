// Stand-in replacement for the unserved IndicatorSeekBar library (SeekParams), written from its callers
// (ThemesActivity): what the bar reports while it moves.
package com.warkiz.widget

/**
 * Holds only progress, unlike the library's SeekParams, which also reports fromUser and
 * progressFloat.
 */
class SeekParams(val progress: Int)
