/*
 * Builds and shows the app's modal dialogs. Most builders follow one path: they set a layout on a
 * new Dialog, copy the window's attributes, clear the background and set the width to 90% of
 * AppConfig.screenWidth, then fill in the texts and wire the buttons. Each button handler runs the
 * caller's listener and then closes the dialog. Because of this, AppConfig.screenWidth must
 * already be stored (SplashActivity stores it at launch) or these dialogs come out zero px wide.
 * The consent dialog differs: its look comes from a style, it sends every tap to a
 * ConsentClickListener, and it reports every dismissal through onConsentDismiss.
 */
package app.ui.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView

import app.callback.AdCallback
import app.callback.ConsentClickListener

import com.common.module.model.Consent
import com.jalsavan.incomingcalllock.R

/**
 * Requires a non-null context; the !! throws before any dialog is built.
 */
fun showDiscardDialog(context: Context?, deleteClickListener: View.OnClickListener) {
    val dialog = Dialog(context!!)
    dialog.setContentView(R.layout.dialog_for_discard_function)
    val lWindowParams = WindowManager.LayoutParams()
    dialog.window?.run {
        // Starts from the window's current attributes so only the fields set below change.
        lWindowParams.copyFrom(attributes)
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lWindowParams.width = WindowManager.LayoutParams.MATCH_PARENT
        lWindowParams.height = WindowManager.LayoutParams.MATCH_PARENT
        // Overrides the MATCH_PARENT width above with 90% of AppConfig.screenWidth, e.g. 1080 -
        // 1080/10 = 972 px. If screenWidth is still 0, the width becomes 0.
        lWindowParams.width = AppConfig.screenWidth - (AppConfig.screenWidth / 10)
        lWindowParams.gravity = Gravity.CENTER_VERTICAL
        // Assigning the edited copy back is what applies it to the window.
        attributes = lWindowParams
    }

    val cvMain = dialog.findViewById<CardView>(R.id.cvMain)
    // Plays the slide animation on the card as the dialog opens; both button handlers reuse cvMain
    // for their fade.
    cvMain.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_out_bottom_coustom))

    val tvDelete = dialog.findViewById<AppCompatTextView>(R.id.tvOk)
    val tvCancel = dialog.findViewById<AppCompatTextView>(R.id.tvCancel)

    // The tvOk handler calls deleteClickListener, while the tvCancel handler only closes the
    // dialog.
    tvCancel.setOnClickListener {
        cvMain.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out_transit))
        dialog.cancel()
    }
    tvDelete.setOnClickListener {
        cvMain.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out_transit))
        // The listener gets the tapped tvOk view and runs before the dialog is cancelled.
        deleteClickListener.onClick(it)
        dialog.cancel()
    }
    // Outside taps are ignored, but back still cancels because the dialog stays cancelable.
    dialog.setCanceledOnTouchOutside(false)

    if (!dialog.isShowing) {
        dialog.show()
    }
}


/**
 * Requires a non-null context, as the !! shows. A null title, message or button text leaves that
 * view empty, since TextView shows null as empty text.
 */
fun showTwoOptionsDialog(
    context: Context?, onClickListener: View.OnClickListener,
    cancelClickListener: View.OnClickListener, title: String?, msg: String?, btn1: String?, btn2: String?
) {
    val dialog = Dialog(context!!)
    dialog.setContentView(R.layout.dialog_for_two_options)
    // Back closes the dialog without calling either listener, since only the button handlers
    // invoke them.
    dialog.setCancelable(true)

    val lWindowParams = WindowManager.LayoutParams()
    dialog.window?.apply {
        lWindowParams.copyFrom(attributes)
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lWindowParams.width = WindowManager.LayoutParams.MATCH_PARENT
        lWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        // 90% of screen width, e.g. 1080 → 972 px. The height wraps the content.
        lWindowParams.width = AppConfig.screenWidth - (AppConfig.screenWidth / 10)
        // Centred both ways, unlike the discard dialog, which centres only vertically.
        lWindowParams.gravity = Gravity.CENTER
        attributes = lWindowParams
    }

    val rlMain = dialog.findViewById<RelativeLayout>(R.id.rlMain)
    // The zoom animation comes from the com.module resources, not the app's.
    rlMain.startAnimation(AnimationUtils.loadAnimation(context, com.module.R.anim.zoom_in))

    val tvOk = dialog.findViewById<TextView>(R.id.tvOk)
    val tvCancel = dialog.findViewById<TextView>(R.id.tvCancel)

    tvOk.setText(btn1)
    tvCancel.setText(btn2)
    val tvMsg = dialog.findViewById<TextView>(R.id.tvMsg)
    tvMsg.setText(msg)
    // tvTitle comes from the com.module resource set, not the app's own R, so the layout must
    // include that id.
    val tvTitle = dialog.findViewById<TextView>(com.module.R.id.tvTitle)
    tvTitle.setText(title)

    // The caller's listener runs before the dialog is dismissed, so it still sees the dialog open.
    tvOk.setOnClickListener {
        onClickListener.onClick(it)
        dialog.dismiss()
    }
    tvCancel.setOnClickListener {
        cancelClickListener.onClick(it)
        dialog.dismiss()
    }
    dialog.setCanceledOnTouchOutside(false)
    if (!dialog.isShowing) {
        dialog.show()
    }
}


/**
 * Same contract as showTwoOptionsDialog, but it shows a message and a sub-message instead of a
 * title, sets no gravity and uses the dialogTheme window animations.
 */
fun showMessageDialog(context: Context?, onClickListener: View.OnClickListener, cancelClickListener: View.OnClickListener,
                      msg: String?, subMsg: String?, btn1: String?, btn2: String?) {
    val dialog = Dialog(context!!)
    dialog.setContentView(R.layout.dialog_for_discard_function)
    dialog.setCancelable(true)
    // Set on the live attributes, so the copyFrom below carries windowAnimations into
    // lWindowParams.
    dialog.window!!.attributes.windowAnimations = R.style.dialogTheme

    val lWindowParams = WindowManager.LayoutParams()
    dialog.window?.apply {
        lWindowParams.copyFrom(attributes)
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lWindowParams.width = WindowManager.LayoutParams.MATCH_PARENT
        lWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        // The same 90% width rule as the other builders, with the height wrapping the content.
        lWindowParams.width = AppConfig.screenWidth - (AppConfig.screenWidth / 10)
        attributes = lWindowParams
    }

    val tvOk = dialog.findViewById<TextView>(R.id.tvOk)
    val tvCancel = dialog.findViewById<TextView>(R.id.tvCancel)

    tvOk.text = btn1
    tvCancel.text = btn2
    // Reuses the discard layout, so that layout must provide tvSubMsg and tvMsg or findViewById
    // returns null and the assignment throws.
    val tvSubMsg = dialog.findViewById<TextView>(R.id.tvSubMsg)
    tvSubMsg.text = subMsg
    val tvMsg = dialog.findViewById<TextView>(R.id.tvMsg)
    tvMsg.text = msg

    tvOk.setOnClickListener {
        onClickListener.onClick(it)
        dialog.dismiss()
    }
    tvCancel.setOnClickListener {
        cancelClickListener.onClick(it)
        dialog.dismiss()
    }
    dialog.setCanceledOnTouchOutside(false)
    // Shown without the isShowing check that the two builders above make.
    dialog.show()
}

/**
 * Tells the user there is no connection. Nothing is reported back to the caller, and ivClose only
 * dismisses.
 */
fun Context.showInternetConnectionDialog() {
    // Cancelable by default, so back closes it as well as ivClose.
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_internet_connection)

    val lWindowParams = WindowManager.LayoutParams()
    dialog.window?.apply {
        lWindowParams.copyFrom(attributes)
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lWindowParams.width = WindowManager.LayoutParams.MATCH_PARENT
        lWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        lWindowParams.width = AppConfig.screenWidth - (AppConfig.screenWidth / 10)
        attributes = lWindowParams
    }


    dialog.findViewById<AppCompatImageView>(R.id.ivClose).setOnClickListener {
        dialog.dismiss()
    }
    dialog.show()
}

/**
 * The receiver must be an Activity; the cast further down throws otherwise.
 */
fun Context.showUserConsentDialog(cancelable: Boolean, adCallback: AdCallback?, consent: Consent, consentClick: ConsentClickListener) {
    // The TransparentBackground style and the title-less window stand in for the width sizing that
    // the other builders do.
    val dialog = Dialog(this, R.style.TransparentBackground)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(R.layout.dialog_user_consent)
    // SplashActivity passes false, so back can't close this dialog and the user must tap a button.
    dialog.setCancelable(cancelable)

    // tvTitle and tvDesc come from the com.module resource ids; the other views come from the
    // app's R.
    val tvTitle = dialog.findViewById<TextView>(com.module.R.id.tvTitle)
    val tvCare = dialog.findViewById<TextView>(R.id.tvCare)
    val tvNonPersonalize = dialog.findViewById<TextView>(R.id.tvNonPersonalize)
    val tvAskToContinue = dialog.findViewById<TextView>(R.id.tvAskToContinue)
    val tvDesc = dialog.findViewById<TextView>(com.module.R.id.tvDesc)
    val tvLearnMore = dialog.findViewById<TextView>(R.id.tvLearnMore)
    val tvPrivacyTitle = dialog.findViewById<TextView>(R.id.tvPrivacyTitle)
    val tvContinue = dialog.findViewById<TextView>(R.id.tvContinue)
    val tvInApp = dialog.findViewById<TextView>(R.id.tvInApp)
    val cvNonPersonalize = dialog.findViewById<CardView>(R.id.cvNonPersonalize)
    val cvInApp = dialog.findViewById<CardView>(R.id.cvInApp)

    // Without account data, every text keeps its layout default and both optional cards stay
    // visible.
    if (consent.data != null && consent.data!!.account != null) {
        // Underlines the learn-more text so it reads as a link.
        tvLearnMore.paintFlags = tvLearnMore.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        // An empty button3 hides the in-app option entirely rather than showing a blank button.
        if (TextUtils.isEmpty(consent.data?.account?.button3)) {
            cvInApp.visibility = View.GONE
        }

        // The same rule applies to button2 and the non-personalized option.
        if (TextUtils.isEmpty(consent.data?.account?.button2)) {
            cvNonPersonalize.visibility = View.GONE
        }

        if (!TextUtils.isEmpty(consent.data?.account?.button3)) {
            // Only a non-empty label replaces the layout's default text; the !! holds because
            // isEmpty was just false.
            tvInApp.text = consent.data!!.account!!.button3
        }
        // These four are set even when null, which shows as empty text and replaces any layout
        // default.
        tvTitle.text = consent.data?.account?.title
        tvCare.text = consent.data?.account?.careData
        tvAskToContinue.text = consent.data?.account?.askContinueData
        tvDesc.text = consent.data?.account?.description
        if (!TextUtils.isEmpty(consent.data?.account?.button2)) {
            tvNonPersonalize.text = consent.data!!.account!!.button2
        }

        if (!TextUtils.isEmpty(consent.data?.account?.learnMore)) {
            // learnMore holds the privacy title and the link text separated by '#'
            val privacyItems = consent.data?.account?.learnMore!!.split("#")
            tvPrivacyTitle.text = privacyItems[0]
            tvLearnMore.text = privacyItems[1]
        }

        // Continue's label is set the same way as the four above, so a null button1 leaves the
        // button empty.
        tvContinue.text = consent.data?.account?.button1
    }

    // adCallback must be non-null when Continue or Non-personalize is tapped, or the !! throws.
    tvContinue?.setOnClickListener {
        // Cancelling also dismisses, so onConsentDismiss fires after this button as well.
        dialog.cancel()
        consentClick.onContinueClick(adCallback!!)
    }

    tvNonPersonalize?.setOnClickListener {
        // Here the callback runs before cancel, unlike Continue and In-app.
        consentClick.onNonPersonalizeClick(adCallback!!)
        dialog.cancel()
    }

    // Cancels first and then reports the in-app choice; the cancel also leads to onConsentDismiss.
    tvInApp?.setOnClickListener {
        dialog.cancel()
        consentClick.onInAppClick()
    }

    // Learn more leaves the dialog open.
    tvLearnMore?.setOnClickListener { consentClick.onLearnMoreClick(consent) }

    // Showing on a finishing Activity would fail, so the dialog is skipped. In that case
    // onConsentDismiss never fires.
    if (!(this as Activity).isFinishing) {
        dialog.show()
    }

    // The listener is read at dismiss time, so attaching it after show() still catches every
    // dismissal.
    dialog.setOnDismissListener {
        // In SplashActivity this opens the main screen, so every way of closing the dialog moves
        // on from the splash screen.
        consentClick.onConsentDismiss()
    }
}


/**
 * Shows a pending-purchase notice; tvBuy only dismisses it and starts nothing.
 */
fun showBuyAdFreePendingDialog(context: Context) {
    val dialog = Dialog(context)
    dialog.setContentView(R.layout.dialog_buy_adfree_pending)

    val lWindowParams = WindowManager.LayoutParams()
    dialog.window?.apply {
        lWindowParams.copyFrom(attributes)
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lWindowParams.width = WindowManager.LayoutParams.MATCH_PARENT
        lWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        lWindowParams.width = AppConfig.screenWidth - (AppConfig.screenWidth / 10)
        attributes = lWindowParams
    }

    // Back and outside taps are both disabled, so tvBuy is the only way out.
    dialog.setCancelable(false)


    val tvBuy = dialog.findViewById<AppCompatTextView>(R.id.tvBuy)

    tvBuy.setOnClickListener {
        dialog.dismiss()
    }
    dialog.show()
}


/**
 * Asks the user to update: Update now calls rateApp on this context, and Later only cancels.
 */
fun Context.showDialogForCheckUpdate() {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_update_check_temp)

    val lWindowParams = WindowManager.LayoutParams()
    dialog.window?.apply {
        lWindowParams.copyFrom(attributes)
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lWindowParams.width = WindowManager.LayoutParams.MATCH_PARENT
        lWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        lWindowParams.width = AppConfig.screenWidth - (AppConfig.screenWidth / 10)
        attributes = lWindowParams
    }

    val tvUpdateNow = dialog.findViewById<TextView>(R.id.tvUpdateNow)
    val tvLater = dialog.findViewById<TextView>(R.id.tvLater)

    tvUpdateNow.setOnClickListener {
        rateApp()
        // The dialog is cancelled after rateApp returns.
        dialog.cancel()
    }
    tvLater.setOnClickListener {
        dialog.cancel()
    }
    // Outside taps are ignored, but back still cancels.
    dialog.setCanceledOnTouchOutside(false)
    dialog.show()
}
