/*
 * Shows the bundled license and credits HTML in a WebView under a toolbar with a back button.
 * BaseActivity gets the shared WebView layout from getLayoutId and gets no ad callback. init sets
 * the toolbar, gives the WebView 20-pixel side margins and colours the status bar. It then loads
 * the page from the assets folder.
 */
package com.jalsavan.incomingcalllock.activities

import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import app.callback.AdCallback

import com.jalsavan.incomingcalllock.R

import java.io.IOException

class LicenseDetailActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }
    override fun getAdCallback(): AdCallback? {
        return null
    }

    override fun getLayoutId(): Int? {
        return R.layout.comman_activity_webview_all
    }

    private fun init() {
        setUpToolbar()

        // The cast requires the WebView to exist and to carry margin-capable layout params from
        // its parent.
        val layoutParams: ViewGroup.MarginLayoutParams =
            (findViewById<WebView>(R.id.wvAll)?.layoutParams as ViewGroup.MarginLayoutParams)
        layoutParams.setMargins(20, 0, 20, 0)
        // The params are assigned back so that the view picks up the new margins.
        findViewById<WebView>(R.id.wvAll)?.layoutParams = layoutParams

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Window.statusBarColor exists only from API 21, hence the version guard.
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        }
        loadUrl()
    }

    private fun loadUrl() {
        findViewById<WebView>(R.id.wvAll)?.also {
            // Clearing the cache before loading makes each visit read the asset file again rather
            // than a cached copy.
            it.clearCache(true)
            it.settings.builtInZoomControls = true
            it.setInitialScale(2)
            it.settings.loadWithOverviewMode = true;
            it.settings.useWideViewPort = true;
            
            try {
                // Each non-empty name under assets/license that ends in .html is loaded in listing
                // order. Every loadUrl replaces the page before it, so with several matches the
                // last one stays on screen.
                for (s in assets.list("license")!!) {
                    if (TextUtils.isEmpty(s).not()) {
                        if (s.endsWith(".html")) {
                            it.loadUrl("file:///android_asset/license/$s")
                        }
                    }
                }
            } catch (e: IOException) {
                // A listing failure is only logged, and the WebView is left with no page loaded.
                e.printStackTrace()
            }
        }
    }

    private fun setUpToolbar() {
        findViewById<AppCompatTextView>(R.id.tvToolbarTitle)?.text =
            getString(R.string.license_credits)
        findViewById<AppCompatImageView>(R.id.ivEnd)?.visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.ivEnd)?.setOnClickListener {
            onBackPressed()
        }
    }

}
