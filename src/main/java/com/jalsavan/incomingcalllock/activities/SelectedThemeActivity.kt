/*
 * Lists every theme background from ThemeDrawables and hands the user's choice on to
 * ThemesActivity. onCreate calls init, which loads ads, wires the close icon, sets up the toolbar
 * and fills the list. A tap at position 0 opens a system image picker, and the picked image's URI
 * comes back through onActivityResult. A tap at any other position sends that index straight away.
 * Both launch paths finish this activity after starting ThemesActivity.
 */
package com.jalsavan.incomingcalllock.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.MediaStore
import android.view.View
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar

import app.adapter.ThemeAdapter
import app.callback.AdCallback
import app.calllock.core.model.ThemeItem
import app.calllock.core.util.ThemeDrawables
import app.ui.dialog.AdManager
import app.ui.dialog.AppConfig

import com.common.module.view.CustomRecyclerView
import com.jalsavan.incomingcalllock.R
import com.jalsavan.incomingcalllock.R.id as ViewIds

class SelectedThemeActivity : BaseActivity(), AdCallback, View.OnClickListener,
    ThemeAdapter.ThemeClickListener {

    override fun getAdCallback(): AdCallback? = this
    override fun getLayoutId(): Int? = R.layout.activity_selected_theme
    private var themeAdapter: ThemeAdapter? = null
    /**
     * The same constant is checked in onActivityResult to recognise the picker's result.
     */
    private val pickImageRequestCode = 1
    private val themes = ArrayList<ThemeItem>()
    /**
     * elapsedRealtime, in milliseconds, of the last tap that was accepted. It starts at 0.
     */
    private var lastClickTime: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    override fun loadAds() {
        AdManager.loadBannerAd(this@SelectedThemeActivity, findViewById<RelativeLayout>(ViewIds.rlAds))
        AdManager.loadInterstitialAd(this@SelectedThemeActivity)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivEnd -> {
                onBackPressed()
            }
        }
    }

    private fun init() {
        AdManager.loadBannerAd(this@SelectedThemeActivity, findViewById<RelativeLayout>(ViewIds.rlAds))
        AdManager.loadInterstitialAd(this@SelectedThemeActivity)
        setUpClickListeners()
        setUpToolbar()
        setUpRecyclerView()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        AdManager.showInterstitialAd(this@SelectedThemeActivity)
    }

    private fun setUpClickListeners() {
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.setOnClickListener(this@SelectedThemeActivity)
    }

    private fun setUpRecyclerView() {
        loadThemes()
        themeAdapter = ThemeAdapter(
            this@SelectedThemeActivity,
            themes,
            this@SelectedThemeActivity
        )
        findViewById<CustomRecyclerView>(ViewIds.rvImages).adapter = themeAdapter
    }

    private fun loadThemes() {

        val themesDrawable = ThemeDrawables()
        // imageCount counts down from size-1 to 0 while index counts up. With 3 ids, for example,
        // indices 0, 1 and 2 are each added once, in order. An empty list gives -1, so nothing is
        // added.
        var imageCount = themesDrawable.getDrawableIds().size - 1
        var index = 0

        while (imageCount >= 0) {
            themes.add(ThemeItem(themesDrawable.getDrawableIds()[index++]))
            imageCount--
        }
    }

    private fun setUpToolbar() {
        findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle)?.text = getString(R.string.theme)
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.visibility = View.VISIBLE
        setTransparentStatusBar()
        findViewById<Toolbar>(ViewIds.tbMain).setPadding(0, getStatusBarHeight(this), 0, 0)
    }

    override fun onThemeClick(position: Int) {

        // Ignore repeated taps within 1.5 seconds
        if (SystemClock.elapsedRealtime() - lastClickTime < 1500) {
            return
        }

        // Only accepted taps move the timestamp. Example: a tap accepted at 10000 ms makes a tap
        // at 11000 ms ignored, since 1000 is less than 1500, and a tap at 11600 ms accepted.
        lastClickTime = SystemClock.elapsedRealtime()

        if (position == 0) {
            pickImage()
        } else {

            // The item is flagged before launching, and notifyDataSetChanged below redraws the
            // list.
            themes[position].isSelected = true
            launchThemesWithIndex(position)
        }

        themeAdapter?.notifyDataSetChanged()
    }

    private fun pickImage() {

        // The flag is cleared before the external picker opens, and cleared again when its result
        // arrives.
        BaseActivity.isExternalScreenOpen = false
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.type = "image/*"
        val chooserIntent = Intent.createChooser(
            intent,
            "Select Image"
        ) // Optional title for the chooser dialog
        // The same pick intent is also passed as an initial entry in the chooser's list of
        // targets.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(intent))
        startActivityForResult(chooserIntent, pickImageRequestCode)
    }

    private fun launchThemesWithIndex(index: Int) {

        val themesIntent = Intent(this@SelectedThemeActivity, ThemesActivity::class.java)
        // ThemesActivity gets either this index under selectedThemeKey or a URI string under
        // selectedImageKey. finish() removes this screen from the back stack.
        themesIntent.putExtra(AppConfig.selectedThemeKey, index)
        openActivity(themesIntent)
        finish()
    }

    private fun launchThemesWithUri(uri: Uri?) {

        val themesIntent = Intent(this@SelectedThemeActivity, ThemesActivity::class.java)
        // A null URI becomes the text "null" here, because toString on a null value returns
        // "null".
        themesIntent.putExtra(AppConfig.selectedImageKey, uri.toString())
        openActivity(themesIntent)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        BaseActivity.isExternalScreenOpen = false

        // A cancelled picker or any other result code leaves this screen open with no launch.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == pickImageRequestCode) {
                launchThemesWithUri(data?.data)
            }
        }
    }
}
