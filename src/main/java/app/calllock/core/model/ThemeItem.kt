package app.calllock.core.model

/**
 * One tile of the theme list: the drawable shown and whether its tick is drawn.
 */
data class ThemeItem(var imageUrl: Int, var isSelected: Boolean = false)
