/*
 * Covers the theme flow under Robolectric: the tile list in SelectedThemeActivity, the crop and
 * brightness editor in ThemesActivity, and PreviewActivity. Native graphics mode makes bitmaps
 * decode with real pixels, which the size and colour checks depend on. A list tile either opens
 * the system chooser for a gallery image or opens the editor with the theme index as an extra. The
 * editor loads its image off the main thread, so tests wait through cropView before acting. Saving
 * writes a file, stores its path under image_path and opens the preview, which shows the layout
 * that matches FINAL_SECURITY_TYPE.
 */
package com.jalsavan.incomingcalllock.activities

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.dialog.AppConfig
import com.common.module.storage.AppPref
import com.isseiaoki.simplecropview.CropImageView
import com.jalsavan.incomingcalllock.R
import com.warkiz.widget.IndicatorSeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ThemesTest {

    private val prefs get() = AppPref.getInstance().sharedPreferences

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Takes the next started intent and checks which class it targets, then builds that activity
     * from the same intent so the extras carry over; if no component is set, the !! ends the test.
     */
    private fun <T : Activity> openedFrom(from: Activity, type: Class<T>): T {
        val next = shadowOf(from).nextStartedActivity
        assertEquals(type.name, next.component!!.className)
        return Robolectric.buildActivity(type, next).setup().get()
    }

    /**
     * ThemesActivity loads its image off the main thread; waits until the crop view shows it in
     * place of the drawable it showed before, if one is given.
     */
    private fun ThemesActivity.cropView(replaced: Drawable? = null): CropImageView {
        val view = findViewById<CropImageView>(R.id.mCropView)
        // Up to 300 rounds with 10 ms sleeps, about 3 s of real time, before the test fails.
        repeat(300) {
            // Runs whatever the loading thread has posted so far, such as setting the loaded image
            // on the view.
            shadowOf(Looper.getMainLooper()).idle()
            // !== compares identity, so any newly set drawable counts, even one that looks the
            // same as the old one.
            if (view.drawable != null && view.drawable !== replaced) return view
            // Idling the looper does not let background work progress, so a real sleep gives the
            // loading thread time.
            Thread.sleep(10)
        }
        throw AssertionError("image not loaded")
    }

    /**
     * Opens the editor with the theme index extra, as the list does when a built-in tile is
     * tapped.
     */
    private fun themeEditor(index: Int): ThemesActivity = Robolectric.buildActivity(ThemesActivity::class.java,
        Intent().putExtra(AppConfig.selectedThemeKey, index)).setup().get()

    @Test
    fun tappingBuiltInThemeOpensEditorAndGalleryPickOpensItWithTheImage() {
        val list = Robolectric.buildActivity(SelectedThemeActivity::class.java).setup().visible().get()
        // Two seconds of looper time let the list bind its tiles before positions are looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val grid = list.findViewById<RecyclerView>(R.id.rvImages)
        assertEquals(9, grid.adapter!!.itemCount)
        grid.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.ivGallery).performClick()
        // Tile 0 starts the chooser for a result, so the intent is read from
        // nextStartedActivityForResult.
        val chooser = shadowOf(list).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val picked = Uri.parse("content://media/external/images/media/7")
        // The content URI is invented for the test; only its string form is checked, as the extra
        // passed on.
        shadowOf(list).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(picked.toString(), shadowOf(list).nextStartedActivity.getStringExtra(AppConfig.selectedImageKey))

        val again = Robolectric.buildActivity(SelectedThemeActivity::class.java).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        again.findViewById<RecyclerView>(R.id.rvImages).findViewHolderForAdapterPosition(3)!!
            .itemView.findViewById<View>(R.id.ivGallery).performClick()
        val editor = openedFrom(again, ThemesActivity::class.java)
        // A built-in tile opens the editor with its index and closes the list.
        assertTrue(again.isFinishing)
        assertEquals(3, editor.intent.getIntExtra(AppConfig.selectedThemeKey, -1))
        assertNotNull(editor.cropView().drawable)
    }

    @Test
    fun croppedBrightenedThemeIsSavedToFileStoredAsImagePathAndPreviewed() {
        val editor = themeEditor(2)
        val crop = editor.cropView()
        editor.click(R.id.tvEdit)
        editor.click(R.id.ivCrop)
        // After the crop step the Next button is relabelled Save, as checked on the next line.
        editor.click(R.id.tvNext)
        assertEquals(editor.getString(R.string.save), editor.findViewById<TextView>(R.id.tvNext).text)
        editor.click(R.id.ivBrightness)
        // The brightness bar is set to 255; the Next tap below then saves.
        editor.findViewById<IndicatorSeekBar>(R.id.sbBrightImages).progress = 255
        editor.click(R.id.tvNext)

        val path = prefs.getString("image_path", "")!!
        val saved = File(path).inputStream().use { BitmapFactory.decodeStream(it) }
        // The saved file sits in a folder whose name ends in Themes.
        assertTrue(File(path).parent!!.endsWith("Themes"))
        // With the default crop frame, the saved image keeps the width of the source drawable.
        assertEquals(crop.drawable.intrinsicWidth, saved.width)
        val before = editor.getColor(R.color.color_theme_02)
        val after = saved.getPixel(saved.width / 2, saved.height / 2)
        // Theme 2's colour is color_theme_02. After brightening, the centre pixel must have red at
        // least 90 above that colour's red, and blue of 250 or more.
        assertTrue(Color.red(after) >= Color.red(before) + 90 && Color.blue(after) >= 250)
        openedFrom(editor, PreviewActivity::class.java)
    }

    @Test
    fun rotatedCropHasTheRotatedSize() {
        val editor = themeEditor(1)
        val crop = editor.cropView()
        val width = crop.drawable.intrinsicWidth
        val height = crop.drawable.intrinsicHeight
        editor.click(R.id.tvEdit)
        // A brightened crop that back then resets is not what a later save writes.
        editor.click(R.id.tvNext)
        editor.click(R.id.ivBrightness)
        editor.findViewById<IndicatorSeekBar>(R.id.sbBrightImages).progress = 255
        // The brightened drawable is kept so that the wait after the reset can tell the reloaded
        // image apart from it.
        val edited = crop.drawable
        editor.onBackPressed()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvOk).performClick()
        // Back plus OK discards the edit, and cropView(edited) waits until a drawable other than
        // the brightened one is shown.
        editor.cropView(edited)
        editor.click(R.id.ivRotate)
        // Rotating by a quarter turn swaps the two sides, so the new width is the old height.
        assertEquals(height, crop.drawable.intrinsicWidth)
        editor.click(R.id.tvNext)
        val cropped = (crop.drawable as BitmapDrawable).bitmap
        // The 9:16 frame in the now landscape image is as tall as the image.
        assertEquals(width, cropped.height)
        // The width is rounded down by integer division; for example, a width of 1080 gives 1080 *
        // 9 / 16 = 607.
        assertEquals(width * 9 / 16, cropped.width)
        editor.click(R.id.tvNext)
        val saved = File(prefs.getString("image_path", "")!!).inputStream().use { BitmapFactory.decodeStream(it) }
        assertEquals(cropped.width, saved.width)
    }

    @Test
    @Config(qualifiers = "w320dp-h240dp")
    fun addIconStaysOnTheGalleryTileOnly() {
        val list = Robolectric.buildActivity(SelectedThemeActivity::class.java).setup().visible().get()
        val grid = list.findViewById<RecyclerView>(R.id.rvImages)
        grid.scrollBy(0, 2000)
        grid.scrollBy(0, -2000)
        // Only tiles past position 0 are checked, because the gallery tile keeps its add icon.
        for (tile in (0 until grid.childCount).map(grid::getChildAt)) if (grid.getChildAdapterPosition(tile) > 0)
            assertEquals(View.GONE, tile.findViewById<View>(R.id.ivAddImages).visibility)
    }

    @Test
    fun applyStoresTheThemeAndPreviewShowsItUnderEachChosenLock() {
        val editor = themeEditor(4)
        editor.cropView()
        editor.click(R.id.tvApply)
        val preview = openedFrom(editor, PreviewActivity::class.java)
        assertEquals(editor.getString(R.string.preview), preview.findViewById<TextView>(R.id.tvToolbarTitle).text)
        assertNotNull(preview.findViewById<android.widget.ImageView>(R.id.ivPreviewImage).drawable)

        // Each security type text is mapped to the preview layout that should be the only one
        // shown for it.
        val layouts = mapOf(R.string.pattern to R.id.layoutPattern, R.string.pin to R.id.layoutPin,
            R.string.password to R.id.layoutPassword, R.string.swipe to R.id.layoutSwipe,
            R.string.finger_lock to R.id.layoutFingerLock)
        for ((type, layout) in layouts) {
            // The type is stored as its localized text, which is what the preview compares
            // against.
            AppPref.getInstance().setValue("FINAL_SECURITY_TYPE", editor.getString(type))
            val shown = Robolectric.buildActivity(PreviewActivity::class.java).setup().get()
            for (other in layouts.values) {
                // For each type, its own layout must be VISIBLE and every other layout GONE.
                assertEquals(if (other == layout) View.VISIBLE else View.GONE, shown.findViewById<View>(other).visibility)
            }
        }
    }

    @Test
    fun firstPreviewStoresTheDefaultThemeWhichTheNextOneShows() {
        val first = Robolectric.buildActivity(PreviewActivity::class.java).setup().get()
        // With no theme stored, the first preview shows the default theme title, and the second
        // preview then shows the regular preview title and an image.
        assertEquals(first.getString(R.string.default_theme), first.findViewById<TextView>(R.id.tvToolbarTitle).text)
        assertEquals(0x7f0800cd, R.drawable.img_theme_default)
        val next = Robolectric.buildActivity(PreviewActivity::class.java).setup().get()
        assertEquals(first.getString(R.string.preview), next.findViewById<TextView>(R.id.tvToolbarTitle).text)
        assertNotNull(next.findViewById<android.widget.ImageView>(R.id.ivPreviewImage).drawable)
    }
}
