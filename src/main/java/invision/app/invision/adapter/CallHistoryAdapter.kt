/*
 * Shows call records in a RecyclerView, one row per CallHistoryDataModel, with the first
 * recipient's photo and name, the start time in local time, and an icon and label chosen from the
 * first history entry's status. Callers feed rows through addData, which appends and redraws
 * everything. The context captured while inflating rows is reused by Glide during binding, so
 * binding relies on onCreateViewHolder having run first.
 */
package invision.app.invision.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import invision.app.invision.chatsdk.R
import invision.app.invision.interfaces.ClickInterface
import invision.app.invision.model.CallHistoryDataModel

import java.text.SimpleDateFormat
import java.util.TimeZone

class CallHistoryAdapter(private val clickInterface: ClickInterface) :
    RecyclerView.Adapter<CallHistoryAdapter.VH>() {
    lateinit var context: Context
    /**
     * Backing rows for the list; addData appends to it, so rows added earlier keep their
     * positions.
     */
    var dataList: ArrayList<CallHistoryDataModel> = ArrayList()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        context = parent.context
        return VH(
            LayoutInflater.from(context).inflate(R.layout.item_callhistory, parent, false)
        )
    }

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var llMain: LinearLayout = itemView.findViewById(R.id.llMain)
        var tvName = itemView.findViewById<TextView>(R.id.tvName)
        var tvLastMessage = itemView.findViewById<TextView>(R.id.tvLastMessage)
        var tvTime = itemView.findViewById<TextView>(R.id.tvTime)
        var tvCount = itemView.findViewById<TextView>(R.id.tvCount)
        var ivICon = itemView.findViewById<ImageView>(R.id.ivICon)
        var iv_photo = itemView.findViewById<ImageView>(R.id.iv_photo)
        var tvDuration = itemView.findViewById<TextView>(R.id.tvDuration)
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        // Only index 0 of to and of history is read, so each record needs at least one entry in
        // both lists.
        val item = dataList[position]
        Glide.with(context).load(
            item.to[0].vet_details?.profile_url
        ).placeholder(R.drawable.dr_avatar).into(holder.iv_photo)
        holder.tvName.text = item.to[0].first_name + " " + item.to[0].last_name

        // Falls back to fixed placeholder text when start_time cannot be parsed; see
        // getLocalTimeDate.
        holder.tvTime.text = getLocalTimeDate(item.start_time)

        // Completed shows the video icon and the duration. Declined shows Reject. Any other
        // status, null included, shows Missed Call. Each branch sets the duration visibility
        // because a recycled row keeps the previous row's state.
        if (item.history[0].status == "completed") {
            holder.ivICon.setImageResource(R.drawable.video_small_icon)
            holder.tvLastMessage.text = "Video Call"
            holder.tvDuration.text = item.duration
            holder.tvDuration.visibility = View.VISIBLE
        } else if (item.history[0].status == "declined") {
            holder.ivICon.setImageResource(R.drawable.missed_call_icon)
            holder.tvLastMessage.text = "Reject"
            holder.tvDuration.visibility = View.GONE
        } else {
            holder.ivICon.setImageResource(R.drawable.missed_call_icon)
            holder.tvLastMessage.text = "Missed Call"

            holder.tvDuration.visibility = View.GONE
        }
    }

    fun addData(dataList: ArrayList<CallHistoryDataModel>) {
        this.dataList.addAll(dataList)
        // Rebinds every row, not just the appended range.
        notifyDataSetChanged()
    }

    fun clearList() {
        this.dataList.clear()
    }

    /** Converts a UTC "yyyy-MM-dd HH:mm:ss" timestamp to a local "hh:mm a" time. */
    fun getLocalTimeDate(date: String?): String? {
        // The input is parsed as UTC and printed in the device zone, e.g. 14:30:00 UTC on a device
        // five hours ahead prints 07:30 PM.
        try {
            val DATE_FORMAT = "yyyy-MM-dd HH:mm:ss"
            val formatter = SimpleDateFormat(DATE_FORMAT)
            formatter.timeZone = TimeZone.getTimeZone("UTC")
            val value = formatter.parse(date)

            val formatter1 = SimpleDateFormat("hh:mm a")
            formatter1.timeZone = TimeZone.getDefault()
            return formatter1.format(value)
        } catch (ex: Exception) {
        }
        // Reached when parsing throws, which includes a null date, so callers get the fixed
        // placeholder text instead of a time.
        return "00-00-0000 00:00"
    }
}
