/*
 * Tests the contact picker and the call settings screen against a fake provider registered under
 * the contacts authority. The provider reads the companion list that setUp fills, so a test can
 * replace the list before opening a screen. Contacts load off the main thread, so waitUntil drives
 * the main looper until a condition holds, and rows forces a layout so row views exist. Results
 * are checked in the shared preferences and the call-lock table that the phone service later
 * reads.
 */
package com.jalsavan.incomingcalllock.activities

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Contacts
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.dialog.AppConfig
import com.common.module.storage.AppPref
import com.jalsavan.incomingcalllock.R
import com.jalsavan.incomingcalllock.roomdatabse.AppDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Phone contacts served under ContactsContract's authority: one contact per (name, number). */
class FakeContactsProvider : ContentProvider() {
    override fun onCreate() = true

    /**
     * Serves two shapes. A query under Phone.CONTENT_URI returns the number of the contact whose
     * index equals the first selection argument; any other query lists every contact, with its
     * index as id and no photo.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val phones = uri.toString().startsWith(Phone.CONTENT_URI.toString())
        val cursor = MatrixCursor(if (phones) arrayOf(Phone._ID, Phone.NUMBER) else arrayOf(Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_URI))
        // The list index doubles as the contact id, so the number lookup matches only when the app
        // passes that index as a string.
        ContactsTest.contacts.forEachIndexed { id, (name, number) ->
            if (!phones) cursor.addRow(arrayOf<Any?>(id, name, null))
            else if (args?.get(0) == "$id") cursor.addRow(arrayOf<Any?>(id, number))
        }
        return cursor
    }

    /**
     * Writes are ignored; the tests only read contacts.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    companion object {
        /**
         * Refilled by setUp before each test. A test that needs another list replaces it before
         * opening a screen.
         */
        var contacts = listOf<Pair<String, String>>()
    }

    private val prefs get() = AppPref.getInstance().sharedPreferences
    private val dao get() = AppDatabase.getDatabase().callLockDao()

    @Before
    fun setUp() {
        // The splash screen normally stores the width (the launcher test checks it), but these
        // tests open screens directly.
        AppConfig.screenWidth = 1080
        // Four names with mixed case and number formats test sorting and number cleanup. Eight
        // more bring the list to 12 rows and the letters up to K for the fast scroller; Dora gets
        // "555 100" and Kai "555 107".
        contacts = listOf("bob" to "+91 98765 43210", "Alice" to "555-0101", "Carl" to "(555) 0303", "anna" to "555 0202") +
            listOf("Dora", "Eli", "Finn", "Gus", "Hugo", "Ida", "Jo", "Kai").mapIndexed { i, name -> name to "555 10$i" }
        // Registered for each test under the real authority, so the app's contact queries reach
        // the fake.
        Robolectric.buildContentProvider(FakeContactsProvider::class.java).create(ContactsContract.AUTHORITY)
    }

    private fun waitUntil(condition: () -> Boolean) {
        // Up to 500 rounds of idling the main looper and sleeping 10 ms, about five seconds, so
        // work on other threads can post back before the check.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    private fun openSelectContact(): SelectContactActivity {
        val activity = Robolectric.buildActivity(SelectContactActivity::class.java).setup().get()
        // Loading is done when either the adapter is set or the empty message has replaced the
        // loading text.
        waitUntil { activity.list.adapter != null || activity.text(R.id.tvEmptyMessage) != activity.getString(R.string.loading) }
        return activity
    }

    private val Activity.list get() = findViewById<RecyclerView>(R.id.rvContacts)

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Lays the list out and gives its row views. */
    private fun Activity.rows(): List<View> {
        // A 5000 px exact height lays out all 12 rows at once, so rows sees every one.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 5000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** A row as (name, header letter or null, ticked). */
    private fun View.describe(): Triple<String, String?, Boolean> {
        val index = findViewById<TextView>(R.id.tvIndex)
        // The header letter is visible only on the first row of its letter group.
        return Triple(findViewById<TextView>(R.id.tvContactName).text.toString(),
            if (index.visibility == View.VISIBLE) index.text.toString() else null,
            findViewById<View>(R.id.ivSelectContact).visibility == View.VISIBLE)
    }

    /**
     * Finds the row by exact name and returns its inner view that receives taps.
     */
    private fun Activity.row(name: String) = rows().first { it.describe().first == name }.findViewById<View>(R.id.rvMain)

    @Test
    fun contactsAreListedSortedWithHeadersScrolledAndSearched() {
        val activity = openSelectContact()
        // Sorting ignores case: Alice, anna, bob, Carl. anna shares Alice's A, so it shows no
        // header.
        assertEquals(
            listOf(Triple("Alice", "A", false), Triple("anna", null, false), Triple("bob", "B", false), Triple("Carl", "C", false)),
            activity.rows().take(4).map { it.describe() })
        // The shown number loses its spaces but keeps the country code: "+91 98765 43210" becomes
        // "+919876543210".
        assertEquals("+919876543210", activity.rows()[2].findViewById<TextView>(R.id.tvNumber).text.toString())

        // Touching E on the fast scroller shows the letter and brings Eli to the top.
        val scroller = activity.findViewById<View>(R.id.scroller)
        assertEquals(View.VISIBLE, scroller.visibility)
        // The scroller gets a fixed 24 x 270 px box by hand, so the touch position maps to a
        // letter without a full layout.
        scroller.layout(0, 0, 24, 270)
        scroller.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5f, 55f, 0))
        assertEquals("E", activity.text(R.id.tvSectionTitle))
        // The scroll is posted, so the looper runs 100 ms before the position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Eli is at adapter position 5, after Alice, anna, bob, Carl and Dora.
        assertEquals(5, (activity.list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())

        activity.findViewById<View>(R.id.ivSearch).performClick()
        activity.findViewById<AppCompatEditText>(R.id.edtSearch).setText("AN")
        // Search ignores case: "AN" matches only anna, since numbers hold no letters.
        waitUntil { activity.list.adapter!!.itemCount == 1 }
        assertEquals("anna", activity.rows().single().describe().first)
        activity.findViewById<View>(R.id.ivClose).performClick()
        // Closing the search brings back all 12 rows.
        waitUntil { activity.list.adapter!!.itemCount == 12 }

        // Leaving with nothing saved records that no contact is selected.
        activity.findViewById<View>(R.id.ivEnd).performClick()
        assertTrue(activity.isFinishing)
        // Reading with a default of true proves that false was actually written.
        assertFalse(prefs.getBoolean("IS_SELECT_CALL_TYPE", true))
    }

    @Test
    fun noContactsShowsTheEmptyMessage() {
        // Set before opening, so the provider returns empty cursors.
        contacts = emptyList()
        val activity = openSelectContact()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.llEmptyViewMain).visibility)
        assertEquals(activity.getString(R.string.no_contacts_added), activity.text(R.id.tvEmptyMessage))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.pbEmptyLoading).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.scroller).visibility)
    }

    @Test
    fun selectionIsSavedReadBackAndRemoved() {
        var activity = openSelectContact()
        activity.row("Carl").performClick() // taps do nothing before a long press
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rlSaveView).visibility)
        // The long press ticks bob and turns on selection, and plain taps toggle after that.
        activity.row("bob").performLongClick()
        activity.row("Alice").performClick()
        // In sorted order the ticked rows are Alice and bob.
        assertEquals(listOf(true, false, true, false), activity.rows().take(4).map { it.describe().third })
        activity.findViewById<View>(R.id.rlSaveView).performClick()
        waitUntil { activity.isFinishing }
        // Stored numbers are national: "+91 98765 43210" becomes "9876543210" and "555-0101"
        // becomes "5550101". Names stay as listed.
        assertEquals(setOf("9876543210" to "bob", "5550101" to "Alice"), dao.getAll().map { it.nationalNumber to it.contactName }.toSet())
        // This is the flag isCovered checks before it limits the lock to saved numbers.
        assertTrue(prefs.getBoolean("IS_SELECT_CALL_TYPE", false))

        // Reopened, the saved contacts are ticked and a tap unticks one; saving deletes its row.
        activity = openSelectContact()
        // Ticks on reopening come from the saved rows.
        assertEquals(listOf(true, false, true, false), activity.rows().take(4).map { it.describe().third })
        activity.row("bob").performClick()
        activity.findViewById<View>(R.id.rlSaveView).performClick()
        waitUntil { activity.isFinishing }
        // Unticking bob and saving deletes his row, leaving only Alice's.
        assertEquals(listOf("5550101"), dao.getAll().map { it.nationalNumber })
    }

    @Test
    fun callSettingsStoresTheChoiceAndOpensTheScreens() {
        val app = RuntimeEnvironment.getApplication()
        // Permissions are granted first, so tapping goes straight to storing and opening instead
        // of asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = Robolectric.buildActivity(CallSettingsActivity::class.java).setup().get()
        // Newer than API 28 the contact card is hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.clMainCard).visibility)
        // All contacts is ticked by default when no choice is stored.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ivCheckAllContact).visibility)

        activity.findViewById<View>(R.id.clSelectContact).performClick()
        // The choice is stored on the tap itself, before the picker opens.
        assertEquals(activity.getString(R.string.select_contact), prefs.getString("CALL_SELECTED_TYPE", null))
        assertEquals(SelectContactActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.ivCheckAllContact).visibility)

        activity.findViewById<View>(R.id.clAllContact).performClick()
        assertEquals(activity.getString(R.string.all_contact), prefs.getString("CALL_SELECTED_TYPE", null))
        activity.findViewById<View>(R.id.clTheme).performClick()
        assertEquals(SelectedThemeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        activity.findViewById<View>(R.id.clPreview).performClick()
        assertEquals(PreviewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        // A stored selected-contacts choice is shown ticked when the screen opens again.
        AppPref.getInstance().setValue("CALL_SELECTED_TYPE", activity.getString(R.string.select_contact))
        AppPref.getInstance().setValue("IS_SELECT_CALL_TYPE", true)
        val reopened = Robolectric.buildActivity(CallSettingsActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, reopened.findViewById<View>(R.id.ivCheckSelectContact).visibility)
        assertEquals(View.INVISIBLE, reopened.findViewById<View>(R.id.ivCheckAllContact).visibility)
    }

    @Test
    fun refusedContactsPermissionShowsRationaleThatOpensAppSettings() {
        // No permission is granted in this test, so the tap has to ask for one.
        val activity = Robolectric.buildActivity(CallSettingsActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.clSelectContact).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), request.requestedPermissions.toList())
        shadowOf(activity).nextStartedActivity // the system's permission prompt

        // Simulates the user refusing the prompt.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.read_contact_permission_msg_for_phone_state), dialog.findViewById<TextView>(R.id.tvMsg).text.toString())
        // A refusal stores no choice, so the key stays absent.
        assertNull(prefs.getString("CALL_SELECTED_TYPE", null))

        dialog.findViewById<View>(R.id.tvOk).performClick()
        // The rationale's OK opens this app's details page in the system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
