/*
 * Shows theme images in a RecyclerView, loading each item's imageUrl with Glide. The first cell
 * acts as an add-images tile and the other cells as selectable themes. Binding shows a tick for an
 * item flagged as selected, and each image tap passes the bound position to the listener.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import app.calllock.core.model.ThemeItem

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.jalsavan.incomingcalllock.R
import com.jalsavan.incomingcalllock.R.id as ViewIds

import java.util.ArrayList

class ThemeAdapter(
    private val context: Context,
    private var themes: ArrayList<ThemeItem>,
    private val listener: ThemeClickListener
) : RecyclerView.Adapter<ThemeAdapter.ThemeViewHolder>() {

    /**
     * Receives the adapter position bound to the tapped cell, not the item itself.
     */
    interface ThemeClickListener {
        fun onThemeClick(position: Int)
    }

    class ThemeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onBindViewHolder(holder: ThemeViewHolder, position: Int) {
        val themeItem = themes[position]

        /**
         * Position 0 uses the add-images placeholder, shows the add icon and hides the tick; every
         * later position uses the general placeholder and hides the add icon.
         */
        if (position == 0) {
            val requestManager = Glide.with(context)
            requestManager.applyDefaultRequestOptions(RequestOptions().placeholder(R.drawable.img_adds_images))
            requestManager.load(themeItem.imageUrl)
                .into(holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivGallery))
            holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivTickImage).visibility =
                View.GONE
            holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivAddImages).visibility =
                View.VISIBLE
        } else if (position > 0) {
            val requestManager = Glide.with(context)
            requestManager.applyDefaultRequestOptions(RequestOptions().placeholder(R.drawable.img_placeholder))
            requestManager.load(themeItem.imageUrl)
                .into(holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivGallery))
            holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivAddImages).visibility =
                View.GONE
        }

        /**
         * The selected flag is cleared as soon as the tick is shown, so a later rebind hides the
         * tick unless the flag is set again before it.
         */
        if (themeItem.isSelected) {
            holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivTickImage).visibility =
                View.VISIBLE
            themeItem.isSelected = false
        } else {
            holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivTickImage).visibility =
                View.GONE
        }

        /**
         * Hides the tick unless the item was flagged as selected again after binding, then reports
         * the position captured when the row was bound.
         */
        holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivGallery)
            .setOnClickListener {
                if (!themeItem.isSelected) {
                    holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivTickImage).visibility =
                        View.GONE
                }
                listener.onThemeClick(position)
            }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThemeViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_theme, parent, false)
        return ThemeViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return themes.size
    }
}
