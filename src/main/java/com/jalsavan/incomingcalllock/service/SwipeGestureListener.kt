/*
 * Turns flings into slide animations on the phone state service. The axis with the larger movement
 * sets the direction, and a fling counts only when both its distance and its speed along that axis
 * exceed 100. Each accepted fling calls slideSwipe with a fixed offset and a label string naming
 * the direction.
 */
package com.jalsavan.incomingcalllock.service

import android.view.GestureDetector
import android.view.MotionEvent

import com.jalsavan.incomingcalllock.R

import kotlin.math.abs

class SwipeGestureListener(private val phoneStateService: PhoneStateService) :
    GestureDetector.SimpleOnGestureListener() {
    /**
     * Distance is in pixels along the dominant axis, and velocity is in pixels per second.
     */
    private val SWIPE_MIN_DISTANCE = 100
    private val SWIPE_THRESHOLD_VELOCITY = 100


    override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        try {
            val diffY = e2.y - e1.y
            val diffX = e2.x - e1.x
            // Example: dx=150 and dy=-40 make a horizontal fling, and with velocityX=300 it
            // becomes a right swipe, since dx is positive.
            if (abs(diffX) > abs(diffY)) {
                if (abs(diffX) > SWIPE_MIN_DISTANCE && Math.abs(
                        velocityX
                    ) > SWIPE_THRESHOLD_VELOCITY
                ) {
                    if (diffX > 0) {
                        phoneStateService.slideSwipe(0f, 2000f, 0f, 0f, phoneStateService.getString(R.string.swipe_right))
                    } else {
                        phoneStateService.slideSwipe(0f, -2000f, 0f, 0f, phoneStateService.getString(R.string.swipe_left))
                    }
                    return true
                }
            } else if (abs(diffY) > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                if (diffY > 0) {
                    phoneStateService.slideSwipe(0f, 0f, 0f, 4000f, phoneStateService.getString(R.string.swipe_bottom))
                } else {
                    phoneStateService.slideSwipe(0f, 0f, 0f, -4000f, phoneStateService.getString(R.string.swipe_top))
                }
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Flings that are too short or too slow, or that throw, are left unconsumed.
        return false
    }


}
