/*
 * Switches between the list and a caller-supplied empty view through a data observer on the
 * adapter. Each adapter change, adapter swap or new empty view recounts the rows and shows exactly
 * one of the two.
 */
package com.common.module.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.module.R

/**
 * RecyclerView that shows its empty view, with a message and an optional loading spinner, while
 * its adapter is missing or holds no rows.
 */
class CustomRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {

    private var emptyView: View? = null

    /**
     * Listens only to change, insert and remove events, because item updates and moves never
     * change the row count.
     */
    private val observer = object : AdapterDataObserver() {
        override fun onChanged() = updateEmptyView()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = updateEmptyView()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = updateEmptyView()
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        // Unregisters from the old adapter before replacing it, so the old adapter's changes no
        // longer toggle this view.
        this.adapter?.unregisterAdapterDataObserver(observer)
        super.setAdapter(adapter)
        adapter?.registerAdapterDataObserver(observer)
        updateEmptyView()
    }

    fun setEmptyView(emptyView: View?) {
        this.emptyView = emptyView
        updateEmptyView()
    }

    fun setEmptyData(message: String, isLoading: Boolean) {
        // With no empty view or a missing id, the safe calls make these lines do nothing.
        emptyView?.findViewById<TextView>(R.id.tvEmptyMessage)?.text = message
        emptyView?.findViewById<ProgressBar>(R.id.pbEmptyLoading)?.visibility =
            if (isLoading) View.VISIBLE else View.GONE
        updateEmptyView()
    }

    private fun updateEmptyView() {
        // A null adapter counts as zero rows, so before setAdapter the empty view shows.
        val isEmpty = (adapter?.itemCount ?: 0) == 0
        emptyView?.visibility = if (isEmpty) View.VISIBLE else View.GONE
        // The list is GONE while it is empty, so the list and the empty view never show together.
        visibility = if (isEmpty) View.GONE else View.VISIBLE
    }
}
