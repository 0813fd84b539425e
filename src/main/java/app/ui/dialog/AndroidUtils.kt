/*
 * Gathers stand-alone Android helpers, most of them extensions on Context: posting notifications,
 * reading contacts into CallLockSettings rows, scheduling CallLockJobService, bitmap blur and
 * colour work, keyboard control, connectivity checks, and store, settings and share intents. The
 * only shared state is the private keyStore and keyAlias pair. initKeyStore must run first to open
 * the key store and generate an AES key, and isCipherReady then checks that this key can still
 * start a cipher. Contact numbers pass through cleanPhoneNumber and are deduplicated per contact.
 * saveBitmap writes to the path built by createImageFile and then asks the media scanner to index
 * the file. Several helpers catch their own exceptions and return false, an empty string or a log
 * line instead of throwing.
 */
package app.ui.dialog

import android.annotation.TargetApi
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Point
import android.media.MediaScannerConnection
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.ContactsContract
import android.provider.Settings
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import app.core.common.util.logging.Logger

import com.common.module.storage.AppPref
import com.google.firebase.messaging.FirebaseMessaging
import com.jalsavan.incomingcalllock.activities.SplashActivity
import com.jalsavan.incomingcalllock.roomdatabse.settings.CallLockSettings
import com.jalsavan.incomingcalllock.service.CallLockJobService
import com.module.R

import java.io.File
import java.io.FileOutputStream
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.util.Calendar
import java.util.concurrent.TimeUnit

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey

/**
 * Stays null until initKeyStore obtains an instance. isCipherReady relies on it being set, because
 * its !! throws inside the try when it is null, and that call then returns false.
 */
private var keyStore: KeyStore? = null
/**
 * The same alias is used to generate the key in initKeyStore and to look it up in isCipherReady,
 * so the two must stay equal.
 */
private val keyAlias = "FingerLock"

/**
 * Posting again with the same notificationID replaces the earlier notification. Tapping it
 * launches the given intent once and dismisses the notification.
 */
fun Context.showNotification(
    channelID: String,
    notificationID: Int,
    title: String,
    desc: String,
    intent: Intent
) {
    val notificationManager =
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    // Request code 0 is fixed, so each call targets the same PendingIntent slot. FLAG_ONE_SHOT
    // lets it be sent only once.
    val pendingIntent: PendingIntent =
        PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT)

    val defaultSound: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    val color = ContextCompat.getColor(this, R.color.colorPrimary)

    // Notification channels exist only from API 26. Recreating an existing channelID on each call
    // does not reset user-changed settings such as importance.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // The name and the description read the same string resource.
        val name = getString(com.jalsavan.incomingcalllock.R.string.scheduled_notification)
        val description = getString(com.jalsavan.incomingcalllock.R.string.scheduled_notification)
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val channel = NotificationChannel(channelID, name, importance)
        channel.description = description

        // Configure the notification channel.
        channel.enableLights(true)
        // Sets the notification light color for notifications posted to this
        // channel, if the device supports this feature.
        channel.lightColor = Color.BLUE
        channel.enableVibration(true)
        channel.setShowBadge(true)
        notificationManager.createNotificationChannel(channel)
    }

    // On devices older than API 26 the channelID is ignored, so the same builder works on both
    // paths.
    val notificationBuilder =
        NotificationCompat.Builder(this, channelID)
    notificationBuilder.setSmallIcon(com.jalsavan.incomingcalllock.R.drawable.ic_notification) //small_icon
    notificationBuilder.setContentTitle(title)
    notificationBuilder.setContentText(desc)
    val notificationStyle = NotificationCompat.BigTextStyle()
    notificationStyle.bigText(desc)
    notificationBuilder.setStyle(notificationStyle)
    notificationBuilder.setAutoCancel(true)
    notificationBuilder.setSound(defaultSound)
    notificationBuilder.setDefaults(Notification.DEFAULT_ALL)
    notificationBuilder.setColor(color)
    notificationBuilder.setContentIntent(pendingIntent)

    notificationManager.notify(notificationID, notificationBuilder.build())
}

/**
 * Returns false when the installer is unknown, for example for a sideloaded install with no
 * installer package. Otherwise it returns true if the installer package name contains any entry
 * from the list. Matching is by substring, so short entries also match longer package names that
 * contain them.
 */
fun Context.isInstalledFromStore(): Boolean {
    val validInstallers: List<String> =
        listOf("com.android.vending", "com.google.android.feedback", "com.sec.android.app.samsungapps", "com.realmestore.app", "com.amazon.venezia", "vivo", "xiaomi", "com.heytap.market")
    val installer = packageManager?.getInstallerPackageName(packageName)
    return installer != null && validInstallers.any { installer.contains(it) }
}

/**
 * Vibrates once for 300 ms. From API 26 it uses a VibrationEffect at the default amplitude; older
 * versions use the plain duration overload.
 */
fun vibrate(context: Context) {
    val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        vibrator.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE))
    } else {
        vibrator.vibrate(300)
    }
}

/**
 * Runs the RenderScript blur intrinsic from image into a new ARGB_8888 bitmap of the same size, so
 * the source bitmap is left unchanged. The intrinsic accepts radii above 0 and up to 25. The U8_4
 * element expects four 8-bit channels per pixel, which matches ARGB_8888 input.
 */
fun blurBitmap(image: Bitmap, context: Context, radius: Float): Bitmap {
    val outputBitmap = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
    val renderScript = RenderScript.create(context)
    val tmpIn = Allocation.createFromBitmap(renderScript, image)
    val tmpOut = Allocation.createFromBitmap(renderScript, outputBitmap)

    val theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript))
    theIntrinsic.setRadius(radius)
    theIntrinsic.setInput(tmpIn)
    theIntrinsic.forEach(tmpOut)
    tmpOut.copyTo(outputBitmap)
    // The allocations, the script and the context are destroyed on every successful call so native
    // resources do not build up. Only outputBitmap survives.
    tmpIn.destroy()
    tmpOut.destroy()
    theIntrinsic.destroy()
    renderScript.destroy()
    return outputBitmap
}

fun scanMediaFile(context: Context, inputPath: File) {
    // Asks the media scanner to index one file. The completion callback goes to onMediaScanned,
    // which does nothing with the path or the uri.
    MediaScannerConnection.scanFile(context, arrayOf(inputPath.absolutePath), null) { path, uri -> onMediaScanned(path, uri) }
}

private fun onMediaScanned(path: String, uri: Uri?) {}

/**
 * For each colour channel the matrix computes new = old × contrast + brightness, leaves alpha
 * unchanged and clamps the result to 0–255. For example, with contrast 1.2 and brightness 10, a
 * red value of 100 becomes 130. The result is a new bitmap with the same size and config, and bmp
 * is not modified.
 */
fun adjustBrightnessContrast(bmp: Bitmap, contrast: Float, brightness: Float): Bitmap {
    val cm = ColorMatrix(
        floatArrayOf(
            contrast, 0f, 0f, 0f, brightness,
            0f, contrast, 0f, 0f, brightness,
            0f, 0f, contrast, 0f, brightness,
            0f, 0f, 0f, 1f, 0f
        )
    )

    val ret = Bitmap.createBitmap(bmp.width, bmp.height, bmp.config)

    val canvas = Canvas(ret)

    val paint = Paint()
    paint.colorFilter = ColorMatrixColorFilter(cm)
    canvas.drawBitmap(bmp, 0F, 0F, paint)

    return ret
}

/**
 * Returns true when the AES/CBC/PKCS7 cipher can be initialised for encryption with the key stored
 * under keyAlias. Because the key requires user authentication, this works as a check that the key
 * still exists and can be used before a fingerprint flow starts.
 */
fun isCipherReady(): Boolean {
    var cipher: Cipher? = null
    try {
        cipher = Cipher.getInstance(
            KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7
        )
    } catch (e: NoSuchAlgorithmException) {
        e.printStackTrace()
    } catch (e: NoSuchPaddingException) {
        e.printStackTrace()
    }
    try {
        // Loading with a null parameter opens the key store without a password, which is how the
        // platform key store is read.
        keyStore?.load(null)
        val key = keyStore!!.getKey(
            keyAlias,
            null
        ) as SecretKey
        cipher?.init(Cipher.ENCRYPT_MODE, key)
        return true
    } catch (e: Exception) {
        // Missing, invalidated or unusable key.
    }
    return false
}


/**
 * NEW_TASK together with CLEAR_TASK drops any existing task, so SplashActivity becomes the new
 * root. This also lets the intent be started from a non-activity context. The boolean extra lets
 * the splash screen tell that it was opened from a notification.
 */
fun Context.createSplashIntent(): Intent {
    val intent = Intent(this, SplashActivity::class.java)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
    intent.putExtra(AppConfig.launchedFromNotifKey, true)
    return intent
}

// Deletes the FCM token once ads have been removed.
fun resetPushToken() {
    // The flag is read from the shared AppPref preferences and defaults to false, so nothing is
    // deleted until that key has been written as true.
    val sharedPref = AppPref.getInstance().sharedPreferences
    val isRemoveAdsClicked = sharedPref.getBoolean("REMOVE_ADS_KEY", false)
    if (isRemoveAdsClicked)
        FirebaseMessaging.getInstance().deleteToken()
}

//initialize KeyStore and KeyGenerator
fun initKeyStore(context: Context) {
    // The key store type name comes from a string resource, and the same string names the provider
    // for the key generator below. If getInstance fails, keyStore stays null and the later load
    // call is skipped by the safe call.
    try {
        keyStore =
            KeyStore.getInstance(context.getString(com.jalsavan.incomingcalllock.R.string.android_key_store))
    } catch (e: Exception) {
        e.printStackTrace()
    }


    //get the AES key generator of the key store provider
    val keyGenerator = try {
        KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            context.getString(com.jalsavan.incomingcalllock.R.string.android_key_store)
        )
    } catch (e: NoSuchAlgorithmException) {
        throw RuntimeException(context.getString(com.jalsavan.incomingcalllock.R.string.failed_key_generator), e)
    } catch (e: NoSuchProviderException) {
        throw RuntimeException(context.getString(com.jalsavan.incomingcalllock.R.string.failed_key_generator), e)
    }

    try {
        keyStore?.load(null)
        // The spec must match the cipher transformation in isCipherReady, meaning CBC with PKCS7
        // padding. Any mismatch would make cipher.init fail there. Because user authentication is
        // required, the key can be used only after the user authenticates.
        keyGenerator.init(
            KeyGenParameterSpec.Builder(
                keyAlias, //key Name
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setUserAuthenticationRequired(true)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .build()
        )
        // Each call generates a fresh key under the same alias, which takes the place of any
        // earlier key with that name.
        keyGenerator.generateKey()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Builds one disabled CallLockSettings per distinct cleaned number of each contact that has a
 * phone number. The list is ordered by display name, but the numbers within one contact come out
 * in HashSet order. It returns an empty list when the query returns null or no rows.
 */
fun loadContacts(context: Context): ArrayList<CallLockSettings> {
    val contacts = ArrayList<CallLockSettings>()

    val contentResolver = context.contentResolver
    // Passing HAS_PHONE_NUMBER as the whole selection keeps only rows where that column is
    // non-zero.
    val cursor = contentResolver?.query(
        ContactsContract.Contacts.CONTENT_URI,
        arrayOf(
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.PHOTO_URI
        ),
        ContactsContract.Contacts.HAS_PHONE_NUMBER,
        null,
        ContactsContract.Contacts.DISPLAY_NAME + " ASC"
    )
    if (cursor?.count ?: 0 > 0) {
        while (cursor != null && cursor.moveToNext()) {
            val contactId =
                cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID))
            val name =
                cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
            val projectionPhones =
                arrayOf(
                    ContactsContract.CommonDataKinds.Phone._ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER
                )

            val whereContact =
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?"
            val selectionArgsContact = arrayOf("$contactId")

            // One extra query runs per contact to fetch all of that contact's numbers, matched by
            // CONTACT_ID.
            val phonesCursor: Cursor? = contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projectionPhones,
                whereContact,
                selectionArgsContact,
                null
            )
            // Deduplication happens after cleaning, so "12-34" and "1234" for the same contact
            // give a single entry.
            val uniquePhones = HashSet<String>()
            while (phonesCursor != null && phonesCursor.moveToNext()) {
                var phoneNumber =
                    phonesCursor.getString(phonesCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                phoneNumber = cleanPhoneNumber(phoneNumber)?.replace(" ", "")
                    ?.replace("-", "")
                phoneNumber = phoneNumber?.replace("(", "")?.replace(")", "")
                phoneNumber?.run { uniquePhones.add(this.trim()) }
            }
            // The per-contact cursor is closed before the next contact is read.
            phonesCursor?.close()

            for (phone in uniquePhones) {
                val contact = CallLockSettings()
                contact.contactName = name
                contact.phoneNumber = phone
                contact.isEnabled = false
                contacts.add(contact)
            }
        }
    }
    cursor?.close()
    return contacts
}

/**
 * Returns the minutes until the night window starts today or, if that start has already passed,
 * the minutes until the window ends at startNightHour + 12. Calendar is lenient, so an hour above
 * 23 rolls into the next day. For example, with a start hour of 20 and a current time of 21:30,
 * the start is 90 minutes in the past, the end is 08:00 tomorrow, and the result is 630.
 */
fun getMinutesUntilWindow(): Long {
    val currentTime = Calendar.getInstance()
    val startTime = Calendar.getInstance()
    val endTime = Calendar.getInstance()

    startTime.set(Calendar.HOUR_OF_DAY, AppConfig.startNightHour)
    // Only minutes and seconds are zeroed, so leftover milliseconds can shift the difference by
    // under one second. toMinutes truncates, which hides this.
    startTime.set(Calendar.MINUTE, 0)
    startTime.set(Calendar.SECOND, 0)

    endTime.set(Calendar.HOUR_OF_DAY, AppConfig.startNightHour + 12)
    endTime.set(Calendar.MINUTE, 0)
    endTime.set(Calendar.SECOND, 0)

    val current = currentTime.time
    val start = startTime.time
    val end = endTime.time

    var diff = start.time - current.time

    if (diff <= 0) {
        diff = end.time - current.time
    }

    return TimeUnit.MILLISECONDS.toMinutes(diff)
}

/**
 * Builds a path named img_ plus the current epoch milliseconds plus .jpg inside themesDirectory,
 * but it does not create the file itself. mkdir creates only one level, so appDirectory is made
 * first, and each directory is created only if it does not exist yet.
 */
fun createImageFile() = File(AppConfig.appDirectory).run {
    if (!exists()) {
        mkdir()
    }
    File(AppConfig.themesDirectory).run {
        if (!exists()) mkdir()
        File(this, "img_" + System.currentTimeMillis() + ".jpg")
    }
}

/**
 * A null service or view does not throw to the caller. A null service makes the cast fail inside
 * the try, and the failure is only logged.
 */
fun hideKeyboardFromService(service: Service?, view: View?) {
    try {
        val inputMethodManager =
            service?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view?.windowToken, 0)
    } catch (ex: Exception) {
        Logger.log("KeyBoardUtil", ex.toString())
        return
    }
}

fun hideKeyboard(activity: FragmentActivity?, view: View?) {
    try {
        val inputMethodManager =
            activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view?.windowToken, 0)
    } catch (ex: Exception) {
        Logger.log("KeyBoardUtil", ex.toString())
        return
    }
}

/**
 * There is no try here, so activity must be non-null or the cast throws to the caller. SHOW_FORCED
 * shows the keyboard if it is hidden and hides it otherwise.
 */
fun toggleKeyboard(activity: FragmentActivity?, view: View?) {
    val inputMethodManager =
        activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.toggleSoftInputFromWindow(view?.windowToken, InputMethodManager.SHOW_FORCED, 0)
}

/**
 * It first tries to get the connectivity service from the application context and falls back to
 * this context. Any exception while checking ends in false.
 */
fun Context.isNetworkAvailable(): Boolean {
    var connectivityManager: ConnectivityManager? = null
    try {
        connectivityManager =
            applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    } catch (e: java.lang.Exception) {
        e.printStackTrace()
        try {
            connectivityManager =
                getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }
    }
    try {
        if (connectivityManager != null) {
            // From API 21 only the active network counts, and connecting also counts as available.
            // The older path returns true on the first network in the CONNECTED state.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val networkInfo = connectivityManager.activeNetworkInfo
                return networkInfo != null && networkInfo.isConnectedOrConnecting
            } else {
                val netInfo = connectivityManager.allNetworkInfo
                for (ni in netInfo) {
                    if (ni.state == NetworkInfo.State.CONNECTED) {
                        Logger.log("Utils", "isConnectingToInternet: NETWORKNAME=" + ni.typeName)
                        return true
                    }
                }
            }
        }
    } catch (e: java.lang.Exception) {
        e.printStackTrace()
    }
    return false
}


/**
 * Besides null and "", it treats placeholder strings that serialised data may carry as empty, such
 * as "null", "N/A" and empty JSON-like brackets. A string of spaces is not treated as empty.
 */
fun isEmptyValue(value: String?): Boolean {
    return value == null || value == "null" || value == "N/A" || value == "" || value == "[ ]" || value == "[]" || value == "{}"
}

@Suppress("DEPRECATION")
fun Activity.openAppSettings(requestCode: Int) {
    val intent = Intent()
    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
    val uri = Uri.fromParts("package", packageName, null)
    intent.data = uri
    // A request code of 0 or below starts the settings screen without expecting a result.
    if (requestCode > 0)
        startActivityForResult(intent, requestCode)
    else
        startActivity(intent)
}

/**
 * It tries the market scheme first and falls back to the web store page when no app can handle it.
 * NO_HISTORY keeps the store page off the back stack, and NEW_DOCUMENT, which needs API 21, opens
 * it as its own recents entry.
 */
fun Context.rateApp() {
    val uri: Uri = Uri.parse("market://details?id=${this.packageName}")
    val goToMarket = Intent(Intent.ACTION_VIEW, uri)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        goToMarket.addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT
        )
    } else {
        goToMarket.addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        )
    }
    try {
        startActivity(goToMarket)
    } catch (e: ActivityNotFoundException) {
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=${packageName}")
            )
        )
    }
}

/**
 * For example, "(12) 34-56" becomes "123456". A null input returns null.
 */
fun cleanPhoneNumber(phoneNumber: String?): String? {
    // Keeps only digits and "+".
    return phoneNumber?.replace(Regex("[^0-9+]"), "")
}

// remove only that country code prefix is available.
fun stripCountryCode(phoneNumber: String?, context: Context): String? {
    // When no code matches, the result is the input with spaces removed. When a code matches, the
    // result is built from the original input with every occurrence of that code removed. If
    // several codes match, the last one in the array decides the result.
    var number: String? = phoneNumber?.replace(" ", "")
    val countryCodeArray = context.resources
        .getStringArray(com.jalsavan.incomingcalllock.R.array.country_code_array)
    for (countryCode in countryCodeArray) {
        if (phoneNumber != null && phoneNumber.startsWith(countryCode))
            number = phoneNumber.replace(countryCode, "")
    }
    return number
}

/**
 * Writes the bitmap as a JPEG at quality 100 to a new file from createImageFile and returns its
 * path. The use block closes the stream even when compress fails. The backup parameter is not
 * read.
 */
fun Context.saveBitmap(bitmap: Bitmap, backup: Boolean): String {
    val imageFile = createImageFile()

    try {
        FileOutputStream(imageFile).use { fos ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.flush()
        }
    } catch (e: java.lang.Exception) {
        // Nothing usable was written, so no path is returned and no scan is asked for.
        return ""
    }

    // Both the scanner connection and the scan broadcast are asked to index the new file.
    scanMediaFile(this, imageFile)
    this.sendBroadcast(
        Intent(
            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
            Uri.fromFile(imageFile)
        )
    )
    return imageFile.path
}

fun scheduleCallLockJob(context: Context) {
    val serviceComponent = ComponentName(context, CallLockJobService::class.java)
    // Job ID 0 is fixed, so scheduling again replaces a pending job with the same ID instead of
    // adding a second one.
    val builder: JobInfo.Builder = JobInfo.Builder(0, serviceComponent)
    builder.setMinimumLatency(1000) // Wait at least 1 second before running the job
    // When this deadline passes, the job runs even if the idle requirement is still unmet.
    builder.setOverrideDeadline((10 * 2000).toLong()) // Maximum delay before running the job, here 20 seconds.
    builder.setRequiresDeviceIdle(true) // Run the job only if the device is idle
    builder.setRequiresCharging(false) // Charging is not required
    (context.getSystemService(JobScheduler::class.java)).schedule(builder.build())
}

/**
 * textSize is given in sp. The white text gets a soft grey shadow with a 0.5 radius, offset 3 px
 * right and 3 px down.
 */
fun styleWhiteText(tv: TextView, context: Context, textSize: Float) {
    tv.textSize = textSize
    tv.setTextColor(ContextCompat.getColor(context, R.color.white))
    tv.setShadowLayer(0.5f, 3f, 3f, ContextCompat.getColor(context, R.color.gray))
}

fun styleRedText(tv: TextView, context: Context, textSize: Float) {
    tv.textSize = textSize
    tv.setTextColor(ContextCompat.getColor(context, com.jalsavan.incomingcalllock.R.color.red))
    // A shadow radius of 0 removes any shadow layer, which clears one left over from
    // styleWhiteText on a reused view.
    tv.setShadowLayer(0f, 0f, 0f, ContextCompat.getColor(context, R.color.gray))
}

/**
 * Stores the display size in pixels into AppConfig for other code to read. The values are a
 * snapshot and are not updated when the orientation changes.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
fun Context.storeScreenSize() {
    val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager

    val display = windowManager.defaultDisplay
    val size = Point()
    display.getSize(size)
    AppConfig.screenWidth = size.x
    AppConfig.screenHeight = size.y
}

/**
 * Adds the app's store page link after two blank lines and lets the user pick a target app through
 * a chooser titled "Share".
 */
fun Context.shareText(shareText: String) {
    val sendIntent = Intent()
    sendIntent.action = Intent.ACTION_SEND
    sendIntent.putExtra(
        Intent.EXTRA_TEXT,
        shareText + "\n\nhttps://play.google.com/store/apps/details?id=${packageName}"
    )
    sendIntent.type = "text/plain"
    startActivity(Intent.createChooser(sendIntent, "Share"))
}
