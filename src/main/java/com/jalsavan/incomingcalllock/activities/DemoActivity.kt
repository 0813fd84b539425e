/*
 * Shows a promotional screen built from ad data stored as JSON, with a logo, a description and a
 * button whose label can also fill a name field. The data is read and parsed once in `init` during
 * `onCreate` and kept in `adDataResponse`, which `onClick` later reads. The navigate button opens
 * the store URL from that data, and skip opens `MainActivity` and closes this screen.
 */
package com.jalsavan.incomingcalllock.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.jalsavan.incomingcalllock.R.id as ViewIds
import app.callback.AdCallback
import app.ui.dialog.AppUtils
import com.bumptech.glide.Glide
import com.common.module.model.AdDataResponse
import com.google.gson.Gson
import com.jalsavan.incomingcalllock.R

class DemoActivity : BaseActivity(), View.OnClickListener {

    /**
     * Returning null gives `BaseActivity` no ad callback for this screen.
     */
    override fun getAdCallback(): AdCallback? {
        return null
    }

    /**
     * Set in `init`, so `onClick` relies on `onCreate` having run first.
     */
    private lateinit var adDataResponse: AdDataResponse

    private fun openUrl(url: String?){
        // A null URL does nothing, so a missing store link leaves the button inert.
        url?.let {
            startActivity(
                Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(it)
                }
            )
        }
    }

    private fun goToMain(){
        Intent(this, MainActivity::class.java).apply {
            // The flag tells `MainActivity` that it was opened from this screen.
            putExtra("comeFromDemo", true)
        }.also {
            startActivity(it)
        }
        // Finishing removes this screen from the back stack, so back from main does not return
        // here.
        finish()
    }

    private fun setClickListeners(){
        findViewById<AppCompatTextView>(ViewIds.tvNavigate).setOnClickListener(this)
        findViewById<AppCompatTextView>(ViewIds.tvSkip).setOnClickListener(this)
    }

    override fun onBackPressed() {
        // Back closes this activity and those below it in the task instead of going to main.
        finishAffinity()
    }

    private fun init(){
        val adData = AppUtils.readAdData(this)
        adDataResponse = Gson().fromJson(adData, AdDataResponse::class.java)
        val changeStatus = adDataResponse.changeStatus

        // Any exception while setting up the logo load is printed, and the rest of `init` still
        // runs.
        try {
            Glide.with(this)
                .load(changeStatus?.appLogo)
                .into(findViewById<AppCompatImageView>(ViewIds.ivLogo))
        }catch (e: Exception){
            e.printStackTrace()
        }

        findViewById<AppCompatTextView>(ViewIds.tvDescription)?.text = changeStatus?.description
        // Button text may hold "name##label"; trailing empty parts are dropped
        val buttonText = changeStatus?.buttonText?.split("##")?.dropLastWhile { it.isEmpty() }?.toTypedArray()
        // For example, "Open##Install" gives tvName "Open" and tvNavigate "Install", while
        // "Open##" leaves one part and shows "Open##" unchanged on tvNavigate.
        if (buttonText != null && buttonText.size == 2){
            findViewById<AppCompatTextView>(ViewIds.tvName)?.text = buttonText[0]
            findViewById<AppCompatTextView>(ViewIds.tvNavigate)?.text = buttonText[1]
        }else{
            findViewById<AppCompatTextView>(ViewIds.tvNavigate)?.text = changeStatus?.buttonText
        }
        setClickListeners()
    }

    override fun getLayoutId(): Int? {
        return R.layout.activity_demo
    }

    override fun onClick(view: View?) {
        when(view?.id){
            R.id.tvNavigate -> {
                val changeStatus = adDataResponse.changeStatus
                openUrl(changeStatus?.playStoreUrl)
            }
            R.id.tvSkip -> goToMain()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

}
