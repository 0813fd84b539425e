/*
 * Runs the call settings screen, where the user picks between all contacts and chosen contacts,
 * and opens the theme and preview screens. onCreate calls init, which loads ads, wires the click
 * listener, sets up the toolbar and restores the saved choice from shared preferences. Choosing
 * contacts needs READ_CONTACTS and opening themes needs both storage permissions. When a
 * permission is missing, onRequestPermissionsResult either continues the action or shows a
 * rationale dialog, which re-requests the permission or opens app settings. The activityLaunched
 * flag is set whenever the contact picker, theme or preview screen is opened, and it decides
 * whether back navigation shows an interstitial.
 */
package com.jalsavan.incomingcalllock.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.jalsavan.incomingcalllock.R.id as ViewIds
import app.callback.AdCallback
import app.ui.dialog.AdManager
import app.ui.dialog.openAppSettings
import app.ui.dialog.PermissionHelper
import com.common.module.storage.AppPref
import com.jalsavan.incomingcalllock.R

/**
 * Serves as its own click listener for every view wired in setClickListeners, and as its own
 * AdCallback through getAdCallback.
 */
class CallSettingsActivity : BaseActivity(), AdCallback, View.OnClickListener {
    /**
     * Request codes used to match onRequestPermissionsResult calls; the same code is also passed
     * to openAppSettings from the rationale dialogs.
     */
    private val contactRequestCode = 40
    private val storageRequestCode = 71

    // Result of SelectContactActivity, handled under request code 400
    private val contactResultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(),
            ActivityResultCallback { result ->
                handleContactResult(400, result)
            })

    /**
     * Set to true by each launch of the contact picker, theme or preview screen and never cleared
     * here, so for the rest of this instance's life no back press shows the interstitial.
     */
    private var activityLaunched: Boolean = false

    private val contactPermissions =
        arrayOf(Manifest.permission.READ_CONTACTS)

    private val storagePermissions =
        arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

    /**
     * Restored from IS_SELECT_CALL_TYPE and refreshed after the contact picker returns; it is
     * compared with == true, so a null counts as not selected.
     */
    private var isContactSelected: Boolean? = false
    /**
     * Holds the saved CALL_SELECTED_TYPE, with an empty string when nothing is stored.
     */
    private var selectedType: String? = null

    override fun getLayoutId(): Int? {
        return R.layout.activity_call_settings
    }

    /**
     * Puts a banner into the rlAds container and loads an interstitial ahead of time, so
     * onBackPressed can show it later.
     */
    override fun loadAds() {
        AdManager.loadBannerAd(this, findViewById<RelativeLayout>(ViewIds.rlAds))
        AdManager.loadInterstitialAd(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun init() {
        loadAds()
        setClickListeners()

        setUpToolbar()

        loadSavedSettings()

    }

    /**
     * The select-contact card is highlighted only when the flag is true and the stored type equals
     * the select_contact string. Every other case marks the all-contact card: for example, a flag
     * of false with a stored select_contact, or a flag of true with an empty type.
     */
    private fun loadSavedSettings() {
        isContactSelected = AppPref.getInstance().sharedPreferences
            .getBoolean("IS_SELECT_CALL_TYPE", false)

        selectedType = AppPref.getInstance().sharedPreferences.getString("CALL_SELECTED_TYPE", "")

        if (isContactSelected == true) {
            // equals on a null String? returns false here, so a missing type falls through to
            // selectAllContact.
            if (selectedType.equals(getString(R.string.select_contact))) {
                findViewById<ConstraintLayout>(ViewIds.clSelectContact)?.background =
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.drawable_call_setting_rectangle_selected
                    )
                findViewById<AppCompatImageView>(ViewIds.ivCheckSelectContact).visibility = View.VISIBLE

            } else {
                selectAllContact()
            }
        } else {
            selectAllContact()
        }
    }

    private fun setUpToolbar() {
        val titleTextView = findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle)
        titleTextView?.text = getString(R.string.call_settings)
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.visibility = View.VISIBLE
        setTransparentStatusBar()
        // setTransparentStatusBar runs first, and the toolbar then gets a top padding equal to the
        // status bar height so its content sits below the bar.
        findViewById<Toolbar>(ViewIds.tbMain).setPadding(
            0,
            getStatusBarHeight(this),
            0,
            0
        )

        // On API 28 and lower, the contact setting heading and main card are shown and the
        // background label gets 20 px of top padding; on newer versions both are hidden.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            findViewById<AppCompatTextView>(ViewIds.tvContactSetting).visibility =
                View.VISIBLE
            findViewById<ConstraintLayout>(ViewIds.clMainCard).visibility =
                View.VISIBLE

            findViewById<AppCompatTextView>(ViewIds.tvBackground).setPadding(
                0,
                20,
                0,
                0
            )
        } else {
            findViewById<AppCompatTextView>(ViewIds.tvContactSetting).visibility =
                View.GONE
            findViewById<ConstraintLayout>(ViewIds.clMainCard).visibility =
                View.GONE
        }
    }

    private fun setClickListeners() {
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(ViewIds.clAllContact)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(ViewIds.clSelectContact)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(ViewIds.clTheme)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(ViewIds.clPreview)?.setOnClickListener(this)
    }

    /**
     * The two tick variables are assigned only in the all-contact branch; the other branches do
     * not use them.
     */
    override fun onClick(v: View?) {
        val allContactCheckTickImg: AppCompatImageView
        val selectedContactCheckTickImg: AppCompatImageView

        when (v?.id) {
            R.id.ivEnd -> {
                onBackPressed()
            }

            R.id.clAllContact -> {
                allContactCheckTickImg =
                    findViewById<AppCompatImageView>(ViewIds.ivCheckAllContact)
                selectedContactCheckTickImg =
                    findViewById<AppCompatImageView>(ViewIds.ivCheckSelectContact)
                // A checkId of 0 only swaps the ticks and launches nothing.
                updateCheckState(
                    allContactCheckTickImg,
                    selectedContactCheckTickImg,
                    0
                )
                highlightSelectedLayout(
                    findViewById(ViewIds.clAllContact),
                    findViewById(ViewIds.clSelectContact)
                )

                // Writes only CALL_SELECTED_TYPE; IS_SELECT_CALL_TYPE is left untouched by this
                // branch.
                AppPref.getInstance().setValue("CALL_SELECTED_TYPE", getString(R.string.all_contact))
            }

            R.id.clSelectContact -> {

                // With READ_CONTACTS already granted, the selection happens at once. Otherwise
                // onRequestPermissionsResult calls selectContact after the grant.
                if (PermissionHelper.hasPermissions(this, contactPermissions)) {
                    selectContact()
                } else {
                    PermissionHelper.requestPermissions(
                        this, contactPermissions,contactRequestCode
                    )
                }

            }

            R.id.clTheme -> {
                requestStorageThenOpenTheme()
            }

            R.id.clPreview -> {
                openPreview()
            }
        }
    }

    /**
     * Shows the select-contact tick and highlight, launches SelectContactActivity through
     * updateCheckState with checkId 1, and then saves the type. The save runs right after the
     * launch call because the launcher returns without waiting for the picker.
     */
    private fun selectContact() {
        val selectedContactCheckTickImg =
            findViewById<AppCompatImageView>(ViewIds.ivCheckSelectContact)
        val allContactCheckTickImg =
            findViewById<AppCompatImageView>(ViewIds.ivCheckAllContact)

        updateCheckState(
            selectedContactCheckTickImg,
            allContactCheckTickImg,
            1
        )
        highlightSelectedLayout(
            findViewById(ViewIds.clSelectContact),
            findViewById(ViewIds.clAllContact)
        )

        AppPref.getInstance().setValue("CALL_SELECTED_TYPE", getString(R.string.select_contact))


    }

    /**
     * Marks the all-contact card and tick without resetting the select-contact card; only
     * loadSavedSettings calls it.
     */
    private fun selectAllContact() {
        findViewById<ConstraintLayout>(ViewIds.clAllContact)?.background = ContextCompat.getDrawable(
            this,
            R.drawable.drawable_call_setting_rectangle_selected
        )
        findViewById<AppCompatImageView>(ViewIds.ivCheckAllContact).visibility = View.VISIBLE

    }

    /**
     * Either layout may be null; a null one is skipped, and the other is still restyled.
     */
    private fun highlightSelectedLayout(
        selectedLayout: ConstraintLayout?,
        deselectedLayout: ConstraintLayout?
    ) {
        selectedLayout?.background = ContextCompat.getDrawable(
            this,
            R.drawable.drawable_call_setting_rectangle_selected
        )

        deselectedLayout?.background = ContextCompat.getDrawable(
            this,
            R.drawable.drawable_security_type_rectangle
        )
    }

    /**
     * The first image becomes VISIBLE and the second INVISIBLE, which keeps its layout space. A
     * checkId of 1 also opens the contact picker; any other value only toggles the images.
     */
    private fun updateCheckState(
        checkTickImgToShow: AppCompatImageView,
        checkTickImgToHide: AppCompatImageView,
        checkId: Int
    ) {

        checkTickImgToShow.visibility = View.VISIBLE
        checkTickImgToHide.visibility = View.INVISIBLE



        when (checkId) {
            1 -> {
                activityLaunched = true
                val intent =
                    Intent(this@CallSettingsActivity, SelectContactActivity::class.java)
                // Sets the result that this activity itself returns to its caller when it
                // finishes.
                setResult(RESULT_OK, intent)
                // The picker's result comes back through contactResultLauncher to
                // handleContactResult under code 400.
                contactResultLauncher.launch(intent)
            }
        }

    }

    /**
     * When storage access is missing, the theme screen opens only after onRequestPermissionsResult
     * sees both storage permissions granted.
     */
    private fun requestStorageThenOpenTheme() {
        if (PermissionHelper.hasPermissions(this, storagePermissions)) {
            openThemeSelection()
        } else {
            PermissionHelper.requestPermissions(
                this,
                storagePermissions,
                storageRequestCode
            )
        }
    }

    private fun openThemeSelection() {
        activityLaunched = true
        openActivity(
            Intent(this, SelectedThemeActivity::class.java)
        )

    }

    private fun openPreview() {
        activityLaunched = true
        openActivity(
            Intent(this, PreviewActivity::class.java)
        )
    }

    /**
     * super runs first, then the interstitial is shown only if no sub-screen was ever opened from
     * this screen.
     */
    override fun onBackPressed() {
        super.onBackPressed()

        if (!activityLaunched) {
            AdManager.showInterstitialAd(this)
        }
    }

    /**
     * Clears BaseActivity.isExternalScreenOpen for any result delivered through this older
     * callback, whatever its request code or result code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        BaseActivity.isExternalScreenOpen = false
    }

    /**
     * Acts only on code 400 with RESULT_OK. The actionDone extra defaults to true when it is
     * absent, and a true value re-reads IS_SELECT_CALL_TYPE into isContactSelected without
     * touching the views.
     */
    private fun handleContactResult(requestCode: Int, result: ActivityResult?) {
        when (requestCode) {
            400 -> {
                if (result?.resultCode == RESULT_OK) {
                    val action = (result.data
                        ?.getBooleanExtra("actionDone", true))
                    if (action!!) {
                        isContactSelected =
                            AppPref.getInstance().sharedPreferences.getBoolean("IS_SELECT_CALL_TYPE", false)

                    }
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Each permission whose grant result is PERMISSION_GRANTED is collected, so the action
        // continues only when every requested permission was granted.
        if (requestCode == contactRequestCode) {

            // An empty grantResults (an interrupted request) gives equal sizes of 0, so nothing
            // happens.
            val grantedPermissions: ArrayList<String> = ArrayList()
            for (i in grantResults.indices) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    grantedPermissions.add(permissions[i])
                }
            }

            // Example: READ_CONTACTS denied gives 0 granted against 1 result, so the else branch
            // runs.
            if (grantedPermissions.size == grantResults.size) {
                if (grantResults.isNotEmpty()) {
                    selectContact()
                }
            } else {
                // The live permission state is checked again before the rationale is shown, so it
                // appears only if access is still missing.
                val isPermissionGranted = PermissionHelper.hasPermissions(this, contactPermissions)
                if (!isPermissionGranted) {
                    val readContactPermissionMsg =
                        getString(R.string.read_contact_permission_msg_for_phone_state)
                    showContactPermissionRationale(
                        requestCode,
                        readContactPermissionMsg,
                        ""
                    )
                }
            }
        } else if (requestCode == storageRequestCode) {

            // Both storage permissions must be granted. For example, read granted and write denied
            // gives 1 against 2, so the rationale branch runs instead of opening themes.
            val grantedPermissions: ArrayList<String> = ArrayList()
            for (i in grantResults.indices) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    grantedPermissions.add(permissions[i])
                }
            }

            if (grantedPermissions.size == grantResults.size) {
                if (grantResults.isNotEmpty()) {
                    openThemeSelection()
                }
            } else {
                // As with contacts, the rationale is shown only if hasPermissions still reports
                // the storage pair missing.
                val isPermissionGranted = PermissionHelper.hasPermissions(this, storagePermissions)
                if (!isPermissionGranted) {
                    val storagePermissionMsg =
                        getString(R.string.storage_permission_msg_for_image)
                    showStoragePermissionRationale(
                        requestCode,
                        storagePermissionMsg,
                        ""
                    )
                }
            }
        }
    }

    /**
     * Any open permission dialog is dismissed first, so only one is shown. If shouldShowRationale
     * returns false on the positive action, app settings open with the same request code;
     * otherwise the permission is requested again, which comes back to onRequestPermissionsResult.
     * The trailing empty lambda makes the other action do nothing. Both callers pass an empty
     * title.
     */
    private fun showContactPermissionRationale(
        requestCode: Int,
        readContactPermissionMsg: String,
        title: String
    ) {
        PermissionHelper.dismissDialog()
        PermissionHelper.showPermissionDialog(
            this, readContactPermissionMsg, title,
            {
                val canAskAgain = PermissionHelper.shouldShowRationale(
                    this@CallSettingsActivity,
                    contactPermissions
                )
                if (!canAskAgain) {
                    this@CallSettingsActivity.openAppSettings(requestCode)
                } else {
                    PermissionHelper.requestPermissions(
                        this@CallSettingsActivity, contactPermissions,
                        requestCode
                    )
                }
            }
        ) {}
    }

    /**
     * Follows the same flow as showContactPermissionRationale but for the storage pair. A later
     * grant that comes back through onRequestPermissionsResult opens the theme screen.
     */
    private fun showStoragePermissionRationale(
        requestCode: Int,
        storagePermissionMsg: String,
        title: String
    ) {
        PermissionHelper.dismissDialog()
        PermissionHelper.showPermissionDialog(
            this, storagePermissionMsg, title,
            {
                val canAskAgain = PermissionHelper.shouldShowRationale(
                    this@CallSettingsActivity,
                    storagePermissions
                )
                if (!canAskAgain) {
                    this@CallSettingsActivity.openAppSettings(requestCode)
                } else {
                    PermissionHelper.requestPermissions(
                        this@CallSettingsActivity, storagePermissions,
                        requestCode
                    )
                }
            }
        ) {}
    }

    /**
     * Supplies this activity as the AdCallback that receives its ad events.
     */
    override fun getAdCallback(): AdCallback {
        return this
    }
}
