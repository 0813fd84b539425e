/*
 * Lets the user pick a lock-screen background, either keep it as it is or crop, rotate, brighten
 * and blur it, and hand the result to PreviewActivity through the "image_path" preference. The
 * source URI comes from the intent and is loaded into a CropImageView. Next takes the crop into
 * croppedBitmap and swaps the crop and rotate tools for the brightness and blur tools. The seek
 * bars then derive brightnessBitmap and blurBitmap from croppedBitmap, and a second tap on Next
 * (now labelled Save) writes the most processed bitmap to storage. hasPendingEdits decides whether
 * back asks before discarding the edits, and resetEdits returns the screen to the crop stage.
 */
package com.jalsavan.incomingcalllock.activities

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.callback.AdCallback
import app.calllock.core.util.ThemeDrawables
import app.ui.dialog.AdManager
import app.ui.dialog.adjustBrightnessContrast
import app.ui.dialog.blurBitmap
import app.ui.dialog.saveBitmap
import app.ui.dialog.AppConfig
import app.ui.dialog.showMessageDialog
import com.common.module.storage.AppPref
import com.isseiaoki.simplecropview.CropImageView
import com.isseiaoki.simplecropview.callback.LoadCallback
import com.jalsavan.incomingcalllock.R
import com.jalsavan.incomingcalllock.R.id as ViewIds
import com.warkiz.widget.IndicatorSeekBar
import com.warkiz.widget.OnSeekChangeListener
import com.warkiz.widget.SeekParams

class ThemesActivity : BaseActivity(), AdCallback, View.OnClickListener {

    /**
     * Source image from the intent extras; resetEdits reloads it from here, and Apply stores it
     * unedited.
     */
    private var imageUri: Uri? = null

    /**
     * Latest blur result; saving prefers it over the other two bitmaps.
     */
    private var blurBitmap: Bitmap? = null
    /**
     * Latest brightness result, always computed from croppedBitmap, so slider moves do not stack.
     */
    private var brightnessBitmap: Bitmap? = null
    /**
     * Image taken from the crop view by showNext; the brightness and blur tools start from it.
     */
    private var croppedBitmap: Bitmap? = null

    /**
     * False while cropping and rotating, true after the first Next tap; it decides whether Next
     * crops or saves.
     */
    private var editMode: Boolean = false
    /**
     * Set by the first Next tap and cleared by resetEdits; while it is set, back shows a dialog
     * instead of leaving.
     */
    private var hasPendingEdits: Boolean = false

    override fun getLayoutId(): Int? {
        return R.layout.activity_themes
    }

    override fun getAdCallback(): AdCallback? {
        return this
    }

    /**
     * Fetches the banner into the rlAds container and preloads the interstitial that back
     * navigation shows.
     */
    override fun loadAds() {
        AdManager.loadBannerAd(this, findViewById<RelativeLayout>(ViewIds.rlAds))
        AdManager.loadInterstitialAd(this)
    }

    override fun onBackPressed() {
        // This branch never calls super, so the screen stays open. The dialog receives resetEdits
        // as one action and a no-op as the other.
        if (hasPendingEdits) {
            showMessageDialog(
                this,
                { resetEdits() },
                { },
                getString(R.string.discard_edit_changes),
                getString(R.string.reset_edited_images),
                getString(R.string.apply),
                getString(R.string.cancel)
            )
        } else {
            // super.onBackPressed finishes the activity, and the interstitial is requested
            // afterwards using this activity as its context.
            editMode = false
            super.onBackPressed()
            AdManager.showInterstitialAd(this)
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivEnd -> onBackPressed()

            R.id.tvApply -> {
                // Apply skips editing: it passes on the source URI as text, not a saved file.
                AppPref.getInstance().setValue("image_path", imageUri.toString())
                openActivity(Intent(this, PreviewActivity::class.java))
                finish()
            }

            R.id.tvEdit -> {
                // Hides Edit and Apply and shows the bottom tool panel; this is how the user
                // reaches the crop and rotate tools.
                findViewById<AppCompatTextView>(ViewIds.tvEdit).visibility = View.GONE
                findViewById<AppCompatTextView>(ViewIds.tvApply).visibility = View.GONE
                findViewById<ConstraintLayout>(ViewIds.clBottomDialog).visibility = View.VISIBLE
                findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle)?.text = getString(R.string.edit_theme)
            }

            R.id.ivCrop -> setupCrop()

            R.id.ivRotate -> {
                // The first pair is the tool just tapped. At index 0 it gets the selected icon,
                // the highlight background and the indicator_main tint, and the other three are
                // reset to deselected. The same pattern is repeated for crop, brightness and blur.
                listOf(
                    ViewIds.ivRotate to R.drawable.ic_rotate_select,
                    ViewIds.ivBrightness to R.drawable.ic_deselected_brightness,
                    ViewIds.ivCrop to R.drawable.ic_crop_deselect,
                    ViewIds.ivBlur to R.drawable.ic_blur_deselect
                ).forEachIndexed { idx, (id, res) ->
                    findViewById<AppCompatImageView>(id).apply {
                        setImageResource(res)
                        if (idx == 0)
                            background = ContextCompat.getDrawable(
                                this@ThemesActivity,
                                R.drawable.img_selected_theme_option
                            )
                        else
                            background = ContextCompat.getDrawable(
                                this@ThemesActivity,
                                R.drawable.drawable_transparent_bg
                            )

                        if (idx == 0)
                            setColorFilter(
                                ContextCompat.getColor(
                                    this@ThemesActivity,
                                    R.color.indicator_main
                                )
                            )
                        else
                            setColorFilter(
                                ContextCompat.getColor(
                                    this@ThemesActivity,
                                    R.color.color_theme_desected
                                )
                            )
                    }
                }
                // Only the blur bar is hidden here; the brightness bar keeps whatever visibility
                // it had.
                findViewById<IndicatorSeekBar>(ViewIds.sbBlurImages).visibility = View.GONE
                // Each tap adds another 90 degrees, so four taps bring the image back to its
                // start. The crop frame is turned off so the rotated image is shown whole.
                findViewById<CropImageView>(ViewIds.mCropView).rotateImage(CropImageView.RotateDegrees.ROTATE_90D)
                findViewById<CropImageView>(ViewIds.mCropView).setCropEnabled(false)
            }

            R.id.ivBrightness -> showBrightness()

            R.id.tvNext -> showNext()

            R.id.ivBlur -> {
                // Preview current blur or original crop
                blurBitmap?.let { findViewById<CropImageView>(ViewIds.mCropView).setImageBitmap(it) }
                    ?: findViewById<CropImageView>(ViewIds.mCropView).setImageBitmap(croppedBitmap)

                // Same highlight pattern as rotate, with blur as the selected tool.
                listOf(
                    ViewIds.ivBlur to R.drawable.ic_blur_select,
                    ViewIds.ivBrightness to R.drawable.ic_deselected_brightness,
                    ViewIds.ivRotate to R.drawable.ic_rotate_deselect,
                    ViewIds.ivCrop to R.drawable.ic_crop_deselect
                ).forEachIndexed { idx, (id, res) ->
                    findViewById<AppCompatImageView>(id).apply {
                        setImageResource(res)
                        if (idx == 0)
                            background = ContextCompat.getDrawable(
                                this@ThemesActivity,
                                R.drawable.img_selected_theme_option
                            )
                        else
                            background = ContextCompat.getDrawable(
                                this@ThemesActivity,
                                R.drawable.drawable_transparent_bg
                            )

                        if (idx == 0)
                            setColorFilter(
                                ContextCompat.getColor(
                                    this@ThemesActivity,
                                    R.color.indicator_main
                                )
                            )
                        else
                            setColorFilter(
                                ContextCompat.getColor(
                                    this@ThemesActivity,
                                    R.color.color_theme_desected
                                )
                            )
                    }
                }

                // INVISIBLE keeps the brightness bar's space in the layout while only the blur bar
                // is shown, and the shared label is relabelled for blur.
                findViewById<IndicatorSeekBar>(ViewIds.sbBrightImages).visibility = View.INVISIBLE
                findViewById<IndicatorSeekBar>(ViewIds.sbBlurImages).visibility = View.VISIBLE
                findViewById<AppCompatTextView>(ViewIds.tvSbBrightness).visibility = View.VISIBLE
                findViewById<AppCompatTextView>(ViewIds.tvSbBrightness).text = getString(R.string.blur)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    /**
     * Seek bar listeners are attached after the image load starts. Until Next fills croppedBitmap,
     * the bitmap operations have no input.
     */
    private fun init() {
        AdManager.loadBannerAd(this, findViewById<RelativeLayout>(ViewIds.rlAds))
        AdManager.loadInterstitialAd(this)
        setListeners()
        setUpToolbar()
        loadImage()
        initializeSeekBars()
    }

    /**
     * Every control routes to onClick, which branches on the view id.
     */
    private fun setListeners() {
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.setOnClickListener(this)
        findViewById<AppCompatTextView>(ViewIds.tvApply)?.setOnClickListener(this)
        findViewById<AppCompatTextView>(ViewIds.tvEdit)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.ivCrop)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.ivRotate)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.ivBrightness)?.setOnClickListener(this)
        findViewById<AppCompatTextView>(ViewIds.tvNext)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.ivBlur)?.setOnClickListener(this)
    }

    private fun setUpToolbar() {
        findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle)?.text = getString(R.string.theme)
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.visibility = View.VISIBLE
        setTransparentStatusBar()
        // Top padding equal to the status bar height keeps the toolbar clear of the transparent
        // status bar.
        findViewById<Toolbar>(ViewIds.tbMain).setPadding(0, getStatusBarHeight(this), 0, 0)
    }

    /**
     * A picked image takes precedence over a theme. With neither extra, imageUri stays null and
     * nothing is loaded.
     */
    private fun loadImage() {
        intent.extras?.apply {
            if (containsKey(AppConfig.selectedImageKey)) {
                imageUri = Uri.parse(getString(AppConfig.selectedImageKey))
            } else if (containsKey(AppConfig.selectedThemeKey)) {
                // The theme number indexes the list from ThemeDrawables, defaulting to 0; a number
                // outside that list throws.
                val themeId = getInt(AppConfig.selectedThemeKey, 0)
                val drawableId = ThemeDrawables().getDrawableIds()[themeId]
                // Builds an android.resource URI so the crop view can load a bundled drawable the
                // same way as a picked file.
                imageUri = Uri.parse("android.resource://$packageName/drawable/$drawableId")
            }
        }

        imageUri?.let {
            // Loading is asynchronous, and loadCallback ignores both success and failure.
            findViewById<CropImageView>(ViewIds.mCropView).loadAsync(it, loadCallback)
            // The image starts as a plain preview until the crop tool is chosen.
            findViewById<CropImageView>(ViewIds.mCropView).setCropEnabled(false)
        }
    }

    /**
     * Locks the frame to a 9:16 ratio and starts it at full scale, i.e. as large as fits the
     * image. Handles and guides stay visible.
     */
    private fun applyCropSettings() {
        findViewById<IndicatorSeekBar>(ViewIds.sbBlurImages).visibility = View.GONE
        findViewById<CropImageView>(ViewIds.mCropView).setCropEnabled(true)
        findViewById<CropImageView>(ViewIds.mCropView).setCropMode(CropImageView.CropMode.RATIO_9_16)
        findViewById<CropImageView>(ViewIds.mCropView).setInitialFrameScale(1f)
        findViewById<CropImageView>(ViewIds.mCropView).setHandleShowMode(CropImageView.ShowMode.SHOW_ALWAYS)
        findViewById<CropImageView>(ViewIds.mCropView).setGuideShowMode(CropImageView.ShowMode.SHOW_ALWAYS)
        findViewById<CropImageView>(ViewIds.mCropView).setFrameColor(ContextCompat.getColor(this, R.color.color_crop_frame))
        findViewById<CropImageView>(ViewIds.mCropView).setOverlayColor(ContextCompat.getColor(this, R.color.black_transparent))
    }

    /**
     * Highlights the crop tool, then turns on the crop frame via applyCropSettings.
     */
    private fun setupCrop() {
        listOf(
            ViewIds.ivCrop to R.drawable.ic_crop_select,
            ViewIds.ivBrightness to R.drawable.ic_deselected_brightness,
            ViewIds.ivRotate to R.drawable.ic_rotate_deselect,
            ViewIds.ivBlur to R.drawable.ic_blur_deselect
        ).forEachIndexed { idx, (id, res) ->
            findViewById<AppCompatImageView>(id).apply {
                setImageResource(res)
                if (idx == 0)
                    background = ContextCompat.getDrawable(
                        this@ThemesActivity,
                        R.drawable.img_selected_theme_option
                    )
                else
                    background = ContextCompat.getDrawable(
                        this@ThemesActivity,
                        R.drawable.drawable_transparent_bg
                    )

                if (idx == 0)
                    setColorFilter(
                        ContextCompat.getColor(
                            this@ThemesActivity,
                            R.color.indicator_main
                        )
                    )
                else
                    setColorFilter(
                        ContextCompat.getColor(
                            this@ThemesActivity,
                            R.color.color_theme_desected
                        )
                    )
            }

        }
        applyCropSettings()
    }

    private fun showNext() {
        // Runs on every tap, so on the Save tap croppedBitmap is retaken from whatever the view
        // then shows.
        croppedBitmap = findViewById<CropImageView>(ViewIds.mCropView).croppedBitmap

        if (!editMode) {
            // First tap: the crop replaces the full image in the view, and the button turns into
            // Save.
            findViewById<CropImageView>(ViewIds.mCropView).setImageBitmap(croppedBitmap)
            editMode = true
            hasPendingEdits = true
            findViewById<CropImageView>(ViewIds.mCropView).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(ViewIds.tvNext).text = getString(R.string.save)
            findViewById<CropImageView>(ViewIds.mCropView).setCropEnabled(false)
        } else {
            // The button label tells the two taps apart; only the Save label leads to writing a
            // file.
            if (findViewById<AppCompatTextView>(ViewIds.tvNext).text == getString(R.string.save)) {
                // Blur wins over brightness, and brightness over the plain crop. The blur may
                // already include the brightness, since the blur bar can build on
                // brightnessBitmap.
                val savedPath = when {
                    blurBitmap != null -> saveBitmap(blurBitmap!!, true)
                    brightnessBitmap != null -> saveBitmap(brightnessBitmap!!, true)
                    croppedBitmap != null -> saveBitmap(croppedBitmap!!, true)
                    else -> null
                }

                // A null or empty path keeps the user on this screen; otherwise the saved file's
                // path goes to PreviewActivity.
                if (!savedPath.isNullOrEmpty()) {
                    AppPref.getInstance().setValue("image_path", savedPath)
                    openActivity(Intent(this, PreviewActivity::class.java))
                    finish()
                }
            }
        }

        // Runs after either branch: once editing starts, only the brightness and blur tools are
        // offered.
        findViewById<AppCompatImageView>(ViewIds.ivCrop).visibility = View.GONE
        findViewById<AppCompatImageView>(ViewIds.ivRotate).visibility = View.GONE
        findViewById<AppCompatImageView>(ViewIds.ivBrightness).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(ViewIds.ivBlur).visibility = View.VISIBLE
        findViewById<CropImageView>(ViewIds.mCropView).setCropEnabled(false)
    }

    /**
     * Shows the last brightness result if there is one, otherwise the plain crop, before
     * highlighting the brightness tool.
     */
    private fun showBrightness() {
        brightnessBitmap?.let { findViewById<CropImageView>(ViewIds.mCropView).setImageBitmap(it) }
            ?: findViewById<CropImageView>(ViewIds.mCropView).setImageBitmap(croppedBitmap)

        listOf(
            ViewIds.ivBrightness to R.drawable.ic_selected_brightness,
            ViewIds.ivCrop to R.drawable.ic_crop_deselect,
            ViewIds.ivRotate to R.drawable.ic_rotate_deselect,
            ViewIds.ivBlur to R.drawable.ic_blur_deselect
        ).forEachIndexed { idx, (id, res) ->
            findViewById<AppCompatImageView>(id).apply {
                setImageResource(res)
                if (idx == 0)
                    background = ContextCompat.getDrawable(
                        this@ThemesActivity,
                        R.drawable.img_selected_theme_option
                    )
                else
                    background = ContextCompat.getDrawable(
                        this@ThemesActivity,
                        R.drawable.drawable_transparent_bg
                    )

                if (idx == 0)
                    setColorFilter(
                        ContextCompat.getColor(
                            this@ThemesActivity,
                            R.color.indicator_main
                        )
                    )
                else
                    setColorFilter(
                        ContextCompat.getColor(
                            this@ThemesActivity,
                            R.color.color_theme_desected
                        )
                    )
            }

        }

        // Mirrors the blur panel: the blur bar stays in the layout as INVISIBLE, and the shared
        // label reads Brightness.
        findViewById<IndicatorSeekBar>(ViewIds.sbBlurImages).visibility = View.INVISIBLE
        findViewById<IndicatorSeekBar>(ViewIds.sbBrightImages).visibility = View.VISIBLE
        findViewById<AppCompatTextView>(ViewIds.tvSbBrightness).visibility = View.VISIBLE
        findViewById<AppCompatTextView>(ViewIds.tvSbBrightness).text = getString(R.string.brightness)
    }

    /**
     * Crop settings are applied before the source is reloaded, so the fresh image appears with the
     * crop frame. croppedBitmap is kept and is replaced by the next Next tap. The seek bar
     * positions are not touched.
     */
    private fun resetEdits() {
        applyCropSettings()
        findViewById<CropImageView>(ViewIds.mCropView).loadAsync(imageUri, loadCallback)
        findViewById<AppCompatImageView>(ViewIds.ivCrop).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(ViewIds.ivRotate).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(ViewIds.ivBrightness).visibility = View.GONE
        findViewById<AppCompatImageView>(ViewIds.ivBlur).visibility = View.GONE
        findViewById<AppCompatTextView>(ViewIds.tvNext).text = getString(R.string.next)
        editMode = false
        hasPendingEdits = false
        blurBitmap = null
        brightnessBitmap = null
        findViewById<CropImageView>(ViewIds.mCropView).setCropEnabled(true)
    }

    /**
     * Always starts from croppedBitmap, so only the latest slider position counts.
     */
    private fun applyBrightness(progress: Int) {
        brightnessBitmap = croppedBitmap?.let {
            // The progress is scaled so that 255 maps to 100; for example 51 gives 51 / 255 * 100
            // = 20. With no crop yet, the result and the shown image are null.
            adjustBrightnessContrast(it, 1f, (progress.toFloat() / 255f) * 100)
        }
        findViewById<CropImageView>(ViewIds.mCropView).setImageBitmap(brightnessBitmap)
    }

    private fun initializeSeekBars() {
        findViewById<IndicatorSeekBar>(ViewIds.sbBrightImages).setOnSeekChangeListener(object : OnSeekChangeListener {
            override fun onSeeking(seekParams: SeekParams) {
                // The backslash keeps Kotlin from interpolating, so the seek bar receives the
                // literal ${PROGRESS} placeholder.
                findViewById<IndicatorSeekBar>(ViewIds.sbBrightImages).setIndicatorTextFormat("\${PROGRESS}%")
                applyBrightness(seekParams.progress)
            }

            override fun onStartTrackingTouch(seekBar: IndicatorSeekBar) {}
            override fun onStopTrackingTouch(seekBar: IndicatorSeekBar) {}
        })

        findViewById<IndicatorSeekBar>(ViewIds.sbBlurImages).setOnSeekChangeListener(object : OnSeekChangeListener {
            override fun onSeeking(seekParams: SeekParams) {
                findViewById<IndicatorSeekBar>(ViewIds.sbBlurImages).setIndicatorTextFormat("\${PROGRESS}%")
                // Below 1 nothing is recomputed, and the view keeps the last blur shown.
                if (seekParams.progress >= 1) {
                    val progress = seekParams.progress.toDouble()
                    // A brightness bar above 1 means a brightness result is in use, so the blur
                    // builds on it, unless a reset has dropped it. Otherwise the blur starts from
                    // the plain crop.
                    if (findViewById<IndicatorSeekBar>(ViewIds.sbBrightImages).progress > 1)
                        applyBlur(brightnessBitmap ?: croppedBitmap, progress)
                    else
                        applyBlur(croppedBitmap, progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: IndicatorSeekBar) {}
            override fun onStopTrackingTouch(seekBar: IndicatorSeekBar) {}
        })
    }

    /**
     * A null input leaves blurBitmap and the view unchanged.
     */
    private fun applyBlur(inputBitmap: Bitmap?, value: Double) {
        // The radius is a quarter of the slider value; for example progress 20 gives radius 5.0.
        val radius = (value / 4)

        inputBitmap?.let { bmp ->
            blurBitmap = blurBitmap(
                bmp,
                applicationContext,
                radius.toFloat()
            )

            findViewById<CropImageView>(ViewIds.mCropView).setImageBitmap(blurBitmap)
        }
    }

    /**
     * As a property initializer it is built during construction, so it is already set when
     * onCreate calls loadImage, even though it is declared last.
     */
    private val loadCallback = object : LoadCallback {
        override fun onError(e: Throwable) {}
        override fun onSuccess() {}
    }

}
