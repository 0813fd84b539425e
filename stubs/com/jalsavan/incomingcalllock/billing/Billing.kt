// Stand-in for the store's billing service, which is not rebuilt here; it answers unpaid (see README).
package com.jalsavan.incomingcalllock.billing

import android.app.Activity

import app.callback.AdCallback
import app.ui.dialog.resetPushToken
import app.ui.dialog.showBuyAdFreePendingDialog

import com.common.module.storage.AppPref

/**
 * Stand-in for the store's billing service, which is not rebuilt here. It answers UNPAID; only a
 * test's own call may set another answer.
 */
object Billing {
    enum class Answer { UNPAID, PENDING, PAID }

    var answer = Answer.UNPAID
}

/**
 * Buys the ad-free product. Paid stores REMOVE_ADS_KEY, drops the push token and reloads the
 * screen's ads; pending stores IS_PURCHASE_PENDING and says so.
 */
fun Activity.startPurchase() {
    when (Billing.answer) {
        Billing.Answer.PAID -> {
            AppPref.getInstance().setValue("IS_PURCHASE_PENDING", false)
            AppPref.getInstance().setValue("REMOVE_ADS_KEY", true)
            resetPushToken()
            (this as? AdCallback)?.loadAds()
        }
        Billing.Answer.PENDING -> {
            AppPref.getInstance().setValue("IS_PURCHASE_PENDING", true)
            showBuyAdFreePendingDialog(this)
        }
        Billing.Answer.UNPAID -> {}
    }
}
