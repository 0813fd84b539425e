/*
 * Single-method hook that consent choices call to make a screen load its ads.
 */
package app.callback

/**
 * The ad hook of a screen: BaseActivity calls loadAds when the screen resumes.
 */
interface AdCallback {
    fun loadAds()
}
