/*
 * Shows the device's contacts in a sorted list split into letter sections, lets the user pick
 * contacts, and writes the picks to the callLockDao table. loadContactsAsync does the loading on
 * the IO dispatcher: it reads the saved rows, loads and sorts the contacts, marks HEADER and ITEM
 * rows, and preselects contacts whose nationalNumber is already saved. It then switches to Main to
 * build the ContactAdapter. The picks live in each contact's isEnabled and in selectedCount, which
 * the adapter callbacks update. Saving runs saveSelectionChanges off the main thread and then
 * leaves through onBackPressed, which stores in AppPref whether any rows exist.
 */
package com.jalsavan.incomingcalllock.activities

import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalsavan.incomingcalllock.R.id as ViewIds
import app.adapter.ContactAdapter
import app.callback.AdCallback
import app.ui.dialog.AdManager
import app.ui.dialog.hideKeyboard
import app.ui.dialog.isEmptyValue
import app.ui.dialog.loadContacts
import app.ui.dialog.stripCountryCode
import app.ui.dialog.toggleKeyboard
import com.common.module.storage.AppPref
import com.common.module.view.CustomRecyclerView
import com.jalsavan.incomingcalllock.R
import com.jalsavan.incomingcalllock.roomdatabse.AppDatabase
import com.jalsavan.incomingcalllock.roomdatabse.settings.CallLockSettings as ContactModel
import com.jalsavan.incomingcalllock.scrollbar.FastScroller
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SelectContactActivity : BaseActivity(), AdCallback, View.OnClickListener,
    ContactAdapter.OnContactActionListener {
    /**
     * Holds the full list from loadContacts, and sortContacts replaces it. Each element's
     * isEnabled is its selection flag, which the adapter shows and saveSelectionChanges reads.
     */
    private var contacts: ArrayList<ContactModel> = arrayListOf()
    /**
     * A snapshot of the DAO rows. Only loadSavedContacts assigns it, and it is compared by
     * nationalNumber.
     */
    private var savedContacts: ArrayList<ContactModel> = arrayListOf()
    /**
     * Stays null until refreshAdapter finds at least one contact. Every use goes through ?., so
     * those calls do nothing before then.
     */
    private var adapter: ContactAdapter? = null

    /* Scroller data*/
    private var prePosition: Int = 0

    /* Search data*/
    private var searchText: String = ""

    /*Contact selection data*/
    private var selectedCount = 0

    override fun getLayoutId(): Int? {
        return R.layout.activity_select_contact
    }

    /**
     * Asks for the banner in rlAds and preloads an interstitial. initViews makes the same two
     * calls.
     */
    override fun loadAds() {
        AdManager.loadBannerAd(this, findViewById(ViewIds.rlAds))
        AdManager.loadInterstitialAd(this)
    }

    override fun getAdCallback(): AdCallback {
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initViews()
    }

    /**
     * Reads every row on the calling thread. When reached through goBack, this runs after
     * saveSelectionChanges has finished, so the flag matches what was just written.
     */
    override fun onBackPressed() {
        val db = AppDatabase.getDatabase()
        val list = db.callLockDao().getAll()
        // For example, two saved rows give size 2 and the flag true; an empty table gives false.
        if (list.size > 0) {
            AppPref.getInstance()
                .setValue("IS_SELECT_CALL_TYPE", true)
        } else {
            AppPref.getInstance()
                .setValue("IS_SELECT_CALL_TYPE", false)
        }

        super.onBackPressed()
        AdManager.showInterstitialAd(this)
    }

    override fun onContactSelected(contactModel: ContactModel) {
        // With a count of zero this method changes nothing but the refresh; the first pick comes
        // through onContactLongPressed instead.
        if (selectedCount >= 1) {
            // Tapping a picked contact clears it. For example, a count of 1 drops to 0, and
            // setSelectionMode then gets true, the opposite of the false that refreshAdapter
            // passes when saved rows exist.
            if (contactModel.isEnabled) {
                contactModel.isEnabled = false
                selectedCount--
                if (findViewById<RelativeLayout>(ViewIds.rlSaveView).visibility == View.GONE) {
                    findViewById<RelativeLayout>(
                        ViewIds.rlSaveView
                    ).visibility =
                        View.VISIBLE
                }
                if (selectedCount <= 0) {
                    adapter?.setSelectionMode(true)
                }
            } else {
                findViewById<RelativeLayout>(
                    ViewIds.rlSaveView
                ).visibility =
                    View.VISIBLE
                // Tapping an unpicked contact while the count is at least 1 picks it. For example,
                // a count of 2 becomes 3.
                contactModel.isEnabled = true
                selectedCount++
            }

        }
        // The list is redrawn on every tap, even when the count was zero and nothing changed.
        adapter?.notifyDataSetChanged()
    }

    /**
     * Every pick shows the save bar and adds one to the count that onContactSelected relies on.
     */
    override fun onContactLongPressed(contactModel: ContactModel) {
        findViewById<RelativeLayout>(
            ViewIds.rlSaveView
        ).visibility =
            View.VISIBLE
        contactModel.isEnabled = true
        selectedCount++
    }

    override fun onClick(view: View?) {
        if (view == null) return
        when (view.id) {
            // The close icon goes through onBackPressed, so the AppPref flag is written before the
            // screen closes.
            R.id.ivEnd -> {
                onBackPressed()
            }
            R.id.rlSaveView -> {
                onSaveClicked()
            }
            R.id.ivSearch -> showSearchView(view)
            R.id.ivClose -> closeSearchView(view)
        }
    }

    /**
     * loadContactsAsync only launches a coroutine and returns at once, so setupScroller runs
     * before the contacts arrive.
     */
    private fun initViews() {
        AdManager.loadBannerAd(this, findViewById(ViewIds.rlAds))
        AdManager.loadInterstitialAd(this)
        setClickListeners()
        setUpToolbar()
        loadContactsAsync()
        setupScroller()
    }

    private fun setUpToolbar() {
        findViewById<TextView?>(ViewIds.tvToolbarTitle)?.text = getString(R.string.select_contact)
        findViewById<ImageView?>(ViewIds.ivEnd)?.visibility = View.VISIBLE
        findViewById<LinearLayout>(ViewIds.llSearchView).visibility = View.GONE
        setTransparentStatusBar()
        // The status bar is made transparent first. Padding the toolbar by the status bar height
        // keeps its content below the status bar.
        findViewById<Toolbar>(ViewIds.tbMain).setPadding(
            0,
            getStatusBarHeight(this), 0, 0
        )
        findViewById<FastScroller>(ViewIds.scroller).setTextView(
            findViewById<AppCompatTextView?>(ViewIds.tvSectionTitle)
        )
    }

    private fun setClickListeners() {
        // These views are looked up as nullable, so a view that is absent from the layout simply
        // gets no listener.
        findViewById<ImageView?>(ViewIds.ivEnd)?.setOnClickListener(this)
        findViewById<RelativeLayout?>(ViewIds.rlSaveView)?.setOnClickListener(this)
        findViewById<ImageView?>(ViewIds.ivSearch)?.setOnClickListener(this)
        findViewById<ImageView?>(ViewIds.ivClose)?.setOnClickListener(this)
    }

    /* Scroller actions*/
    private fun setupScroller() {
        findViewById<FastScroller>(ViewIds.scroller).setOnTouchingLetterChangedListener { section ->
            onSectionTouched(
                section
            )
        }
    }

    private fun onSectionTouched(section: String) {
        // Posting to the main looper runs the scroll as a later main-thread message, not inside
        // the scroller's touch callback.
        Handler(mainLooper).post { scrollToSection(section) }
    }

    private fun scrollToSection(section: String) {
        if (section == FastScroller.TOP_SECTION) {
            // An offset of 0 puts the target row at the top edge of the list.
            prePosition = 0
            (findViewById<CustomRecyclerView>(ViewIds.rvContacts)
                .layoutManager as LinearLayoutManager)
                .scrollToPositionWithOffset(
                    0,
                    0
                )
        } else {
            val position = adapter?.findPositionByLetter(section)
            // A result of 0 keeps the last position. For example, with prePosition at 12, a letter
            // that maps to 0 leaves the list at 12, and a letter that maps to 30 moves it to 30.
            prePosition = if (position == 0) {
                prePosition
            } else {
                position!!
            }
            (findViewById<CustomRecyclerView>(ViewIds.rvContacts)
                .layoutManager as LinearLayoutManager)
                .scrollToPositionWithOffset(prePosition, 0)
        }
    }

    /* Search actions*/
    private fun showSearchView(view: View) {
        // The search row replaces the close icon, the search icon and the title. closeSearchView
        // restores each of them.
        findViewById<LinearLayout>(ViewIds.llSearchView).visibility =
            View.VISIBLE
        findViewById<AppCompatImageView>(ViewIds.ivEnd).visibility = View.GONE
        findViewById<AppCompatImageView>(ViewIds.ivSearch).visibility = View.GONE
        findViewById<TextView?>(ViewIds.tvToolbarTitle)?.text = ""
        findViewById<AppCompatEditText>(ViewIds.edtSearch).requestFocus()
        toggleKeyboard(this, view)
        // On the keyboard's search action, non-empty text filters the adapter and empty text
        // closes the search row. Returning true consumes the action; any other action returns
        // false and gets default handling.
        findViewById<AppCompatEditText>(ViewIds.edtSearch).setOnEditorActionListener(
            TextView.OnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!isEmptyValue(
                            findViewById<AppCompatEditText>(ViewIds.edtSearch)
                                .text.toString()
                        )
                    ) {
                        hideKeyboard(this, view)
                        searchText = findViewById<AppCompatEditText>(
                            ViewIds.edtSearch
                        ).text.toString()
                        adapter?.getFilter()?.filter(searchText)

                    } else {
                        closeSearchView(view)
                    }
                    return@OnEditorActionListener true
                }
                false
            }
        )
        findViewById<AppCompatEditText>(ViewIds.edtSearch)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable) {
                    findViewById<AppCompatEditText>(ViewIds.edtSearch)
                        .isCursorVisible = true
                }

                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                    findViewById<AppCompatEditText>(ViewIds.edtSearch)
                        .isCursorVisible = true
                }

                override fun onTextChanged(
                    s: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    // The filter runs on every text change, so results update while typing without
                    // pressing the search key.
                    findViewById<AppCompatEditText>(ViewIds.edtSearch)
                        .isCursorVisible = true
                    searchText = findViewById<AppCompatEditText>(ViewIds.edtSearch)
                        .text.toString()
                    adapter?.getFilter()?.filter(searchText)
                }
            })
    }

    private fun closeSearchView(view: View) {
        hideKeyboard(this, view)
        findViewById<LinearLayout>(ViewIds.llSearchView).visibility =
            View.GONE
        findViewById<AppCompatImageView>(ViewIds.ivSearch)
            .visibility = View.VISIBLE
        findViewById<AppCompatImageView>(ViewIds.ivEnd).visibility = View.VISIBLE
        findViewById<TextView?>(ViewIds.tvToolbarTitle)?.text =
            getString(R.string.select_contact)
        // When the field holds text, clearing it fires onTextChanged on any added watcher, which
        // also filters with the empty text before the explicit call below.
        findViewById<AppCompatEditText>(ViewIds.edtSearch).text?.clear()
        searchText = ""
        adapter?.getFilter()?.filter(searchText)
    }

    private fun sortContacts() {
        // nationalNumber stores the phoneNumber with its country code stripped. It is the key that
        // isContactSaved and saveSelectionChanges compare against saved rows.
        contacts = loadContacts(this)
        for (i in contacts.indices) {
            contacts[i].nationalNumber =
                stripCountryCode(contacts[i].phoneNumber, this).toString()
        }
        // Contacts are ordered by contactName, ignoring case; for example "alice" sorts before
        // "Bob".
        contacts.sortWith(
            SortKeyComparator(String.CASE_INSENSITIVE_ORDER)
        )
    }

    /**
     * Saved rows are built as new ContactModel objects that copy only contactName, nationalNumber
     * and enabled from each enabled contact.
     */
    private fun saveSelectionChanges() {
        // This runs on the IO dispatcher from onSaveClicked, so every DAO call here blocks that
        // worker thread, not the UI.
        for (selectedContact in contacts) {
            if (selectedContact.isEnabled) {
                val savedRow = ContactModel()
                savedRow.contactName = selectedContact.contactName
                savedRow.nationalNumber = selectedContact.nationalNumber
                savedRow.isEnabled = selectedContact.isEnabled

                // When saved rows exist, insert runs once for each saved row whose nationalNumber
                // differs from this contact's. With no saved rows, it runs once.
                if (savedContacts.isNotEmpty()) {
                    for (savedContact in savedContacts) {
                        if (selectedContact.nationalNumber !=
                            savedContact.nationalNumber
                        ) {
                            AppDatabase.getDatabase().callLockDao().insert(savedRow)
                        }
                    }
                } else
                    AppDatabase.getDatabase().callLockDao().insert(savedRow)
            } else {
                /* Delete contact from saved list*/
                if (savedContacts.isNotEmpty()) {
                    for (savedContact in savedContacts) {
                        // A deselected contact removes the saved row that has its nationalNumber.
                        // The stored row object is passed to delete, not a new model.
                        if (selectedContact.nationalNumber == savedContact.nationalNumber) {
                            AppDatabase.getDatabase().callLockDao().delete(
                                savedContact
                            )
                        }
                    }
                } else for (savedContact in savedContacts) {
                    AppDatabase.getDatabase().callLockDao().delete(
                        savedContact
                    )
                }
            }
        }
    }

    /* Orders contacts by name with the given comparator */
    private class SortKeyComparator(private val comparator: Comparator<String>) :
        Comparator<ContactModel> {
        /**
         * Only the contactName is compared.
         */
        override fun compare(o1: ContactModel, o2: ContactModel): Int {
            return comparator.compare(
                o1.contactName,
                o2.contactName
            )
        }
    }

    /**
     * Marks a contact HEADER when the first letter of its contactName differs from the previous
     * contact's letter, ignoring case. Otherwise it is marked ITEM. For example, "Anna", "adam",
     * "Ben" give HEADER, ITEM, HEADER. Every contactName must be non-empty, because substring(0, 1)
     * throws on an empty string.
     */
    private fun computeSectionHeaders() {
        // Must run after loadSavedContacts and sortContacts: it compares neighbours in sorted
        // order, and its isEnabled step reads savedContacts.
        val count = contacts.size
        if (count > 0) {
            for (i in 0 until count) {
                val item = contacts[i].contactName.substring(0, 1)
                // Preselects contacts that already have a saved row, so that the toggles in
                // onContactSelected and the writes in saveSelectionChanges start from the stored
                // state.
                contacts[i].isEnabled = isContactSaved(contacts[i].nationalNumber)
                if (i > 0) {
                    val lastItem = contacts[i - 1].contactName.substring(0, 1)
                    if (item.equals(lastItem, ignoreCase = true)) {
                        contacts[i].rowType = "ITEM"
                    } else {
                        contacts[i].rowType = "HEADER"
                    }
                } else {
                    contacts[i].rowType = "HEADER"
                }
            }

        }
    }

    private fun loadSavedContacts() {
        // Runs on the IO dispatcher before computeSectionHeaders, which needs this snapshot to
        // mark saved contacts.
        savedContacts = AppDatabase.getDatabase().callLockDao().getAll() as ArrayList<ContactModel>
    }

    /**
     * The argument is matched against nationalNumber, and callers pass a contact's nationalNumber.
     */
    private fun isContactSaved(number: String): Boolean {
        // A linear scan. For example, with saved numbers "123" and "456", the input "456" returns
        // true on the second row, and an empty snapshot returns false.
        val count = savedContacts.size
        if (count > 0) {
            for (i in 0 until count) {
                if (number == savedContacts[i].nationalNumber) {
                    return true
                }
            }
        }
        return false
    }

    private fun refreshAdapter() {
        // Replaces the loading text that setupEmptyView set with the no-contacts text.
        findViewById<CustomRecyclerView>(ViewIds.rvContacts)
            .setEmptyData(getString(R.string.no_contacts_added), false)
        // On the first load adapter is still null, so this call does nothing; the adapter built
        // below is what gets attached.
        adapter?.updateContacts(contacts)
        // With contacts present, the scroller and search icon are shown and a new ContactAdapter
        // is attached. With none, only the empty text is set.
        if (contacts.isNotEmpty()) {
            findViewById<FastScroller>(ViewIds.scroller).visibility =
                View.VISIBLE
            findViewById<ImageView?>(ViewIds.ivSearch)?.visibility = View.VISIBLE
            adapter = ContactAdapter(
                this,
                contacts,
                this
            )
            // When rows are already saved, the count starts at their number so that
            // onContactSelected can toggle contacts straight away.
            if (savedContacts.isNotEmpty()) {
                adapter?.setSelectionMode(false)
                selectedCount = savedContacts.size
            }

            findViewById<CustomRecyclerView>(ViewIds.rvContacts).background =
                ContextCompat.getDrawable(
                    this,
                    R.drawable.drawable_contact_bg
                )
            findViewById<CustomRecyclerView>(ViewIds.rvContacts)
                .adapter = adapter
            adapter?.notifyDataSetChanged()
        } else {
            findViewById<CustomRecyclerView?>(ViewIds.rvContacts)?.setEmptyData(
                getString(R.string.no_contacts_added),
                false
            )
        }
    }

    /**
     * Runs on Main before any loading starts. It registers llEmptyViewMain as the list's empty
     * view and shows the loading text.
     */
    private fun setupEmptyView() {
        findViewById<CustomRecyclerView?>(ViewIds.rvContacts)?.setEmptyView(
            findViewById(R.id.llEmptyViewMain)
        )
        findViewById<CustomRecyclerView?>(ViewIds.rvContacts)?.setEmptyData(
            getString(R.string.loading),
            true
        )
    }

    private fun onSaveClicked() {
        // The database writes run on IO. goBack switches back to Main only after they finish, so
        // onBackPressed sees the updated table.
        lifecycleScope.launch(Dispatchers.IO) {
            saveSelectionChanges()
            withContext(Dispatchers.Main) {
                goBack()
            }
        }
    }

    private fun goBack() {
        onBackPressed()
    }

    private fun loadContactsAsync() {
        // The order matters. Saved rows load first and contacts are sorted before
        // computeSectionHeaders reads both, and view changes happen only inside the Main blocks.
        // lifecycleScope cancels the work when the activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) {
                setupEmptyView()
            }
            loadSavedContacts()
            sortContacts()
            computeSectionHeaders()
            withContext(Dispatchers.Main) {
                refreshAdapter()
            }
        }
    }
}
