/*
 * Settings screen whose toolbar sits below a transparent status bar. Its rows open the licence
 * screen, share the app text or show the update dialog, and one click handler dispatches every tap
 * by view id.
 */
package com.jalsavan.incomingcalllock.activities

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar

import app.ui.dialog.shareText
import app.ui.dialog.showDialogForCheckUpdate

import com.jalsavan.incomingcalllock.R

class SettingActivity : BaseActivity(), View.OnClickListener {

    /**
     * These getters run findViewById again on every access, so they work only after
     * BaseActivity.onCreate has set the layout.
     */
    private val tvLicense get() = findViewById<AppCompatTextView>(R.id.tvLicense)
    private val tvShareApp get() = findViewById<AppCompatTextView>(R.id.tvShareApp)
    private val tvCheckUpdate get() = findViewById<AppCompatTextView>(R.id.tvCheckUpdate)
    private val ivEnd get() = findViewById<AppCompatImageView>(R.id.ivEnd)
    private val tvToolbarTitle get() = findViewById<AppCompatTextView>(R.id.tvToolbarTitle)
    private val tbMain get() = findViewById<Toolbar>(R.id.tbMain)

    override fun getLayoutId(): Int? {
        return R.layout.activity_setting
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tvToolbarTitle.text = getString(R.string.settings)
        setTransparentStatusBar()
        // Top padding equal to the status bar height keeps the toolbar below the bar after
        // setTransparentStatusBar.
        tbMain.setPadding(0, getStatusBarHeight(this), 0, 0)
        ivEnd.setOnClickListener(this)
        tvLicense.setOnClickListener(this)
        tvShareApp.setOnClickListener(this)
        tvCheckUpdate.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // The end icon acts as back.
            R.id.ivEnd -> onBackPressed()
            R.id.tvLicense -> openActivity(Intent(this, LicenseDetailActivity::class.java))
            R.id.tvShareApp -> shareText(getString(R.string.share_app_text))
            R.id.tvCheckUpdate -> showDialogForCheckUpdate()
        }
    }
}
