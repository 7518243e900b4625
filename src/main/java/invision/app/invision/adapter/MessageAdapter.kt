/*
 * Shows chat channels in a RecyclerView from a full list and a view of it filtered by the last
 * query; addChannel, updateChannel and search all rebuild that view and redraw every row. Binding
 * fills name and last-message time at once and the unread count when the channel's callback
 * answers, and a tap hands the channel to the ClickInterface.
 */
package invision.app.invision.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.twilio.chat.CallbackListener
import com.twilio.chat.Channel

import invision.app.invision.chatsdk.R
import invision.app.invision.interfaces.ClickInterface

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Channel rows of MessageFragment, newest first. A tapped channel is reported as -1.
 */
class MessageAdapter(private val clickInterface: ClickInterface, channels: MutableList<Channel>?) :
    RecyclerView.Adapter<MessageAdapter.VH>() {

    /**
     * The list passed in is kept, not copied, so adds and removes here change the caller's list
     * too; null starts empty.
     */
    private val allChannels: MutableList<Channel> = channels ?: ArrayList()
    /**
     * Either allChannels itself, for a blank query, or a filtered copy.
     */
    private var shown: List<Channel> = allChannels
    private var query = ""

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return VH(LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false))
    }

    override fun getItemCount(): Int {
        return shown.size
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val channel = shown[position]
        holder.tvChannelName.text = channel.friendlyName
        val date = channel.lastMessageDate
        // e.g. "05 Mar, 02:07 PM" in an English locale; a channel with no last message gets an
        // empty time.
        holder.tvChannelTime.text =
            if (date == null) "" else SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault()).format(date)
        // Hidden until the count arrives, so a reused row never shows another channel's count.
        holder.tvUnread.visibility = View.GONE
        // The count arrives later; the tag keeps it off a row that has since been rebound.
        holder.itemView.tag = channel.sid
        channel.getUnconsumedMessagesCount(object : CallbackListener<Long>() {
            override fun onSuccess(count: Long) {
                if (holder.itemView.tag != channel.sid) return
                holder.tvUnread.text = count.toString()
                // A count of 0 keeps it hidden; 3 shows "3".
                holder.tvUnread.visibility = if (count > 0) View.VISIBLE else View.GONE
            }
        })
        holder.itemView.setOnClickListener {
            clickInterface.onItemClick(-1, channel)
        }
    }

    fun addChannel(channel: Channel) {
        // A sid already present is ignored; a new one goes on top.
        if (allChannels.none { it.sid == channel.sid }) allChannels.add(0, channel)
        search(query)
    }

    /** Replaces the channel with the same sid (or adds it) and moves it to the top. */
    fun updateChannel(channel: Channel) {
        // e.g. [A, B, C] updated with B gives [B, A, C].
        allChannels.removeAll { it.sid == channel.sid }
        allChannels.add(0, channel)
        search(query)
    }

    fun search(text: String) {
        query = text
        // Case-insensitive substring match; a query of only spaces shows all, and a channel with
        // no name never matches.
        shown = if (text.isBlank()) allChannels
        else allChannels.filter { it.friendlyName?.contains(text, true) == true }
        notifyDataSetChanged()
    }

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvChannelName: TextView = itemView.findViewById(R.id.tvChannelName)
        val tvChannelTime: TextView = itemView.findViewById(R.id.tvChannelTime)
        val tvUnread: TextView = itemView.findViewById(R.id.tvUnread)
    }
}
