/*
 * Shows an RSS item's title and date on each row and, on a tap, starts MainActivity with the
 * item's link in the "URL_Name" extra. A null object or a null item list counts as zero rows.
 */
package com.elritec.hd.Adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elritec.hd.MainActivity
import com.elritec.hd.Model.RSSObject
import com.elritec.hd.R

class FeedAdapter(private val rssObject: RSSObject?, private val mContext: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row, parent, false)) {}

    override fun getItemCount() = rssObject?.items?.size ?: 0

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The !! cannot fail here: with either one null the count is zero, so no position is
        // bound.
        val item = rssObject!!.items!![position]
        holder.itemView.findViewById<TextView>(R.id.txtTitle)?.text = item.title
        holder.itemView.findViewById<TextView>(R.id.txtPubDate)?.text = item.pubDate
        holder.itemView.setOnClickListener {
            val intent = Intent(mContext, MainActivity::class.java)
            intent.putExtra("URL_Name", item.link)
            // Needed when mContext is not an Activity, since only an Activity can start one
            // without a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            mContext.startActivity(intent)
        }
    }
}
