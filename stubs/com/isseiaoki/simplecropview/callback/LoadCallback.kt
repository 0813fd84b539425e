// Stand-in replacement for the unserved SimpleCropView library (callback.LoadCallback), written from
// its callers (ThemesActivity): told whether CropImageView.loadAsync loaded the image.
package com.isseiaoki.simplecropview.callback

interface LoadCallback {
    fun onSuccess()
    fun onError(e: Throwable)
}
