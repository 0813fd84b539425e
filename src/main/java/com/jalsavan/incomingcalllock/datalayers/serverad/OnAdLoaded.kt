/*
 * Single-method callback that reports an ad load result as a boolean.
 */
package com.jalsavan.incomingcalllock.datalayers.serverad

interface OnAdLoaded {
    fun adLoad(isLoaded: Boolean)
}
