/*
 * Two thin wrappers around the shared two-option dialog that only fill in the title, message and
 * button texts from resources. The caller's listener is passed for the first button, and the
 * second button gets an empty action.
 */
package com.module.utils

import android.content.Context
import android.view.View

import app.ui.dialog.showTwoOptionsDialog

import com.module.R

/**
 * The rate listener is the one that runs on the confirming button.
 */
fun showRateAppDialog(context: Context, rateClickListener: View.OnClickListener) {
    showTwoOptionsDialog(
        context, rateClickListener, {},
        context.getString(R.string.rate_app), context.getString(R.string.rate_app_msg),
        context.getString(R.string.rate_now), context.getString(R.string.later)
    )
}

fun showDialogBuyAdFree(context: Context, buyClickListener: View.OnClickListener) {
    showTwoOptionsDialog(
        context, buyClickListener, {},
        context.getString(R.string.buy_ad_free), context.getString(R.string.buy_ad_free_msg),
        context.getString(R.string.buy_now), context.getString(R.string.cancel)
    )
}
