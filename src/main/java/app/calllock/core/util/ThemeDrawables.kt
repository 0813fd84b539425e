/*
 * Supplies the fixed, ordered image resources behind the theme list.
 */
package app.calllock.core.util

import com.jalsavan.incomingcalllock.R

/**
 * The theme list's images. Index 0 is the gallery tile; the others are the built-in themes, and an
 * index into this list is what SelectedThemeActivity hands to ThemesActivity.
 */
class ThemeDrawables {
    /**
     * Builds a new array on every call, so no caller can change the list that another caller gets;
     * theme positions depend on this order.
     */
    fun getDrawableIds(): IntArray = intArrayOf(
        R.drawable.img_adds_images,
        R.drawable.img_theme_default,
        R.drawable.img_theme_02,
        R.drawable.img_theme_03,
        R.drawable.img_theme_04,
        R.drawable.img_theme_05,
        R.drawable.img_theme_06,
        R.drawable.img_theme_07,
        R.drawable.img_theme_08
    )
}
