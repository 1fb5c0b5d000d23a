/*
 * Shows a list of Video items as rows, each showing its sortId and a lock icon when needPay is
 * set. The row whose sortId equals currentSortId gets a highlighted background. A row click passes
 * that row's position to the listener given to setOnItemClickListener; with no listener set,
 * clicks do nothing.
 */
package com.torverio.pocket

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class DramaAdapter(private val dataList: List<Video>, private val currentSortId: Long) : RecyclerView.Adapter<DramaAdapter.ViewHolder>() {

    private var mOnItemClickListener: OnItemClickListener? = null

    fun setOnItemClickListener(listener: OnItemClickListener) {
        mOnItemClickListener = listener
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView: TextView = itemView.findViewById(R.id.textView)
        val lock: ImageView = itemView.findViewById(R.id.lock)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_layout, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val videoData = dataList[position]
        holder.textView.text = videoData.sortId.toString()
        if (videoData.needPay) {
            holder.lock.setImageResource(R.mipmap.lock)
        } else {
            // Resource id 0 clears the image, so a recycled row that showed a lock for an earlier
            // item loses it.
            holder.lock.setImageResource(0)
        }


        // The position sent is the one captured when the row was bound, not read again at click
        // time.
        holder.itemView.setOnClickListener {
            mOnItemClickListener?.onItemClick(position)
        }
        // Both branches set a background, so a recycled row never keeps the highlight of a
        // previous item.
        if (videoData.sortId == currentSortId) {
            holder.itemView.setBackgroundResource(R.drawable.item_layout_corner_current)

        } else {
            holder.itemView.setBackgroundResource(R.drawable.item_layout_corner)

        }
    }

    override fun getItemCount(): Int {
        return dataList.size
    }
}
