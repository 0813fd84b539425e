/*
 * Shows a list of CallLockSettings entries as name and number rows in a RecyclerView, with a name
 * filter, a letter-to-position lookup and a selection mode. The adapter keeps a full list and a
 * shown list. getFilter narrows the shown list from the full one and publishes it through
 * updateContacts, and binding and the letter lookup then read that shown list. A long press on a
 * row switches selection mode on and reports that row. After that, plain clicks report rows
 * through the listener.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.jalsavan.incomingcalllock.R.id as ViewIds

import com.jalsavan.incomingcalllock.R
import com.jalsavan.incomingcalllock.roomdatabse.settings.CallLockSettings

import java.util.ArrayList
import java.util.Locale

class ContactAdapter(
    context: Context,
    contactModel: ArrayList<CallLockSettings>,
    private val listener: OnContactActionListener
) : RecyclerView.Adapter<ContactAdapter.ContactViewHolder>() {

    /**
     * Full, unfiltered list that every filter pass searches; it starts as the same list object as
     * contacts.
     */
    private val allContacts: ArrayList<CallLockSettings> = contactModel
    /**
     * List currently shown; it is replaced by filter results or updateContacts, and read by
     * binding, the item count and the letter lookup.
     */
    private var contacts: ArrayList<CallLockSettings> = contactModel
    /**
     * Set true by the first long press; while it is true, long presses do nothing and clicks
     * report their row.
     */
    private var selectionMode: Boolean = false

    interface OnContactActionListener {
        fun onContactSelected(contact: CallLockSettings)
        fun onContactLongPressed(contact: CallLockSettings)
    }

    class ContactViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence?): FilterResults {
                val filteredList = FilterResults()
                // Matching is a case-insensitive substring test in the default locale: query "li"
                // becomes "LI" and matches "Alice" as "ALICE". A null or empty query returns the
                // whole full list.
                if (charSequence != null && charSequence.isNotEmpty()) {
                    val list = ArrayList<CallLockSettings>()
                    for (contact in allContacts) {
                        val upperName =
                            contact.contactName.uppercase(Locale.getDefault())
                        val text = charSequence.toString()
                        val upperQuery = text.uppercase(Locale.getDefault())
                        if (upperName.contains(upperQuery)) {
                            list.add(contact)
                        }
                    }
                    filteredList.count = list.size
                    filteredList.values = list
                } else {
                    filteredList.count = allContacts.size
                    filteredList.values = allContacts
                }
                return filteredList
            }

            override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults?) {
                // Replaces the shown list with the filter output and redraws every row.
                contacts = filterResults?.values as ArrayList<CallLockSettings>
                updateContacts(contacts)
            }
        }
    }

    // Returns the first position whose upper-cased initial equals the given letter, or 0
    fun findPositionByLetter(letter: String): Int {
        // Scans the shown list in order, so for rows "alice", "Bob", "bert" and letter "B" the
        // result is 1; a result of 0 can also mean no row matched.
        for (i in contacts.indices) {
            // Each contactName must be non-empty, or substring(0, 1) throws. The letter is compared
            // as given, so it must already be upper-case to match.
            if (contacts[i].contactName.substring(0, 1).uppercase(Locale.getDefault()) == letter) {
                return i
            }
        }
        return 0
    }

    override fun getItemCount(): Int {
        return contacts.size
    }

    override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
        val contact = contacts[position]
        holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvContactName).text = contact.contactName
        holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvNumber).text = contact.phoneNumber
        // Rows whose rowType is "ITEM" hide the index letter. Every other row shows the upper-cased
        // initial of its name.
        if (contacts[position].rowType == "ITEM") {
            holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvIndex).visibility =
                View.GONE
        } else {
            holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvIndex).text =
                contact.contactName.substring(0, 1).uppercase(Locale.getDefault())
            holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvIndex).visibility =
                View.VISIBLE
        }

        // Only when selection mode is off, the long press shows this row's tick, reports the
        // contact and turns selection mode on; returning true marks the long press as consumed.
        holder.itemView.findViewById<RelativeLayout>(ViewIds.rvMain).setOnLongClickListener {
            if (!selectionMode) {
                holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivSelectContact).visibility =
                    View.VISIBLE
                listener.onContactLongPressed(contact)
                selectionMode = true
            }
            true
        }
        // Plain clicks report the contact only while selection mode is on; otherwise they do
        // nothing.
        holder.itemView.findViewById<RelativeLayout>(ViewIds.rvMain)
            .setOnClickListener {
                if (selectionMode) {
                    listener.onContactSelected(contact)
                }
            }

        // The contact's isEnabled flag drives the tick; INVISIBLE keeps the tick's layout space,
        // unlike GONE.
        if (contacts[position].isEnabled) {
            holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivSelectContact).visibility =
                View.VISIBLE
        } else {
            holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivSelectContact).visibility =
                View.INVISIBLE
        }
        // The divider line is hidden only under the last row of the shown list.
        if (position == contacts.size - 1) {
            holder.itemView.findViewById<View>(ViewIds.viewLine).visibility = View.GONE
        } else {
            holder.itemView.findViewById<View>(ViewIds.viewLine).visibility = View.VISIBLE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_layout, parent, false)
        return ContactViewHolder(itemView)
    }

    // The stored flag is the inverse of the given value
    fun setSelectionMode(selectionMode: Boolean) {
        if (selectionMode) {
            this.selectionMode = false
        } else if (!selectionMode) {
            this.selectionMode = true
        }
    }

    /**
     * Swaps in the given list object as the shown list and redraws all rows; the full list used by
     * the filter is left as it is.
     */
    fun updateContacts(contactModel: ArrayList<CallLockSettings>) {
        contacts = contactModel
        notifyDataSetChanged()
    }
}
