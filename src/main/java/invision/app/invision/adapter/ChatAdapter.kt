/*
 * Renders a chat channel's messages in a RecyclerView, choosing one of ten layouts by media type
 * and by whether the author string contains user, and loading images, video thumbnails, audio and
 * files through TwilioHelper. New messages go to the top through addMessage, while updateList
 * appends pages at the bottom and getLastIndex reports the messageIndex found there. A null entry
 * stands for a video the local user is uploading: uploadVideo adds it, binding that row compresses
 * the file and sends it, and the send listener removes the row. setConfigration and setList must
 * run before rows are bound, since both fill lateinit state.
 */
package invision.app.invision.adapter

import android.content.Context
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.abedelazizshe.lightcompressorlibrary.CompressionListener
import com.abedelazizshe.lightcompressorlibrary.VideoCompressor
import com.abedelazizshe.lightcompressorlibrary.VideoQuality
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.ui.PlayerView
import com.twilio.chat.Message
import de.hdodenhof.circleimageview.CircleImageView
import invision.app.invision.chatsdk.R
import invision.app.invision.helper.Configuration
import invision.app.invision.helper.TwilioHelper
import invision.app.invision.model.AttributeModel
import me.jagar.chatvoiceplayerlibrary.VoicePlayerView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Declared at file level, so it is shared by every ChatAdapter instance; setConfigration
 * overwrites it, and text rows read their sender and receiver colours from it.
 */
private lateinit var configuration: Configuration

class ChatAdapter : RecyclerView.Adapter<ChatAdapter.VH>(), Handler.Callback {

    lateinit var context: Context
    /**
     * Compared with each message's member identity to pick sender or receiver colours; set by
     * setList.
     */
    private lateinit var myId: String
    private var dataList: ArrayList<Message?>? = ArrayList()
    /**
     * Path of the pending upload, set by uploadVideo and read when the null placeholder row is
     * bound.
     */
    private lateinit var videoPath: String
    /**
     * Read once when the adapter is built, so profile URLs come from whichever channel is current
     * at that moment.
     */
    val attributeModel: AttributeModel? =
        TwilioHelper.getInstance()?.getCurrentChannelAttributes()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        var view: View? = null
        context = parent.context
        // Rows start with the user's profile and placeholder; the other-side layouts 0, 2, 4 and 7
        // switch to the vet's profile and the doctor avatar.
        var imgUrl: String? = attributeModel?.user?.profile
        var defaultProfile = R.drawable.avatar_placeholder
        when (viewType) {
            0 -> {
                view = LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.item_other_text, parent, false)
                imgUrl = attributeModel?.vet?.profile
                defaultProfile = R.drawable.dr_avatar
            }
            1 -> {
                view = LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.item_my_text, parent, false)

            }
            2 -> {
                view = LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.item_other_image, parent, false)
                imgUrl = attributeModel?.vet?.profile
                defaultProfile = R.drawable.dr_avatar
            }
            3 -> {
                view = LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.item_my_image, parent, false)
            }
            4 -> {
                view = LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.item_other_video, parent, false)
                imgUrl = attributeModel?.vet?.profile
                defaultProfile = R.drawable.dr_avatar
            }
            5 -> {
                view = LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.item_my_video, parent, false)
            }
            6 -> {
                view = LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.item_my_audio, parent, false)
            }
            7 -> {
                view = LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.item_other_audio, parent, false)
                imgUrl = attributeModel?.vet?.profile
                defaultProfile = R.drawable.dr_avatar
            }
            8 -> {
                view = LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.item_my_file, parent, false)
            }
            9 -> {
                view = LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.item_other_file, parent, false)
                imgUrl = attributeModel?.user?.profile
                defaultProfile = R.drawable.avatar_placeholder
            }
        }
        // Every layout needs a CircleImageView with id profile_image, and viewType must be one of
        // 0 to 9, or the cast here fails.
        Glide.with(context)
            .load(imgUrl).placeholder(defaultProfile)
            .into(view?.findViewById<View>(R.id.profile_image) as CircleImageView)
        return VH(view!!)
    }

    override fun getItemCount(): Int {
        return if (dataList != null) dataList!!.size else 0
    }

    // 0 = other text
    // 1 = my text
    // 2 = other image
    // 3 = my image
    // 4 = other video
    // 5 = my video
    // 6 = my audio
    // 7 = other audio
    // 8 = my file
    // 9 = other file
    override fun getItemViewType(position: Int): Int {
        // The null upload placeholder always gets the my-video layout.
        val item = dataList!![position] ?: return 5
        // Media type is matched by substring in the order video, image, audio, so any other media
        // counts as a file; e.g. an image from an author containing user gives 3.
        if (item.media != null) {
            when {
                item.media.type.contains(TwilioHelper.VIDEO_TYPE) -> {
                    // The check is negated here but the result matches the other branches: authors
                    // containing user get 5, others get 4.
                    return if (!item.author.contains("user")) {
                        4
                    } else {
                        5
                    }
                }
                item.media.type.contains(TwilioHelper.IMAGE_TYPE) -> {
                    return if (item.author.contains("user")) {
                        3
                    } else {
                        2
                    }
                }
                item.media.type.contains(TwilioHelper.AUDIO_TYPE) -> {
                    return if (item.author.contains("user")) {
                        6
                    } else {
                        7
                    }
                }
                else -> {
                    return if (item.author.contains("user")) 8 else 9
                }

            }
        } else {
            return if (item.author.contains("user")) {
                1
            } else {
                0
            }
        }
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val data = dataList!![position]
        // For the placeholder, compression starts only while the progress bar is hidden;
        // compressVideo shows it at once, so rebinding a row that is already compressing does not
        // start a second job.
        if (data == null) {
            if (holder.progress?.visibility == View.GONE) {
                compressVideo(videoPath, holder.progress, holder)
            }
            return
        }

        // The kind of row is worked out from which views its layout contains, checked in this
        // order, not from the view type.
        if (holder.tvMessage != null) {
            // The colour side comes from member identity compared with myId, not from the author
            // string used to pick the layout.
            if (!data.member?.identity.equals(myId)) {
                holder.tvMessage?.setTextColor(configuration.getReceiverTextColor())
                holder.tvMessage?.backgroundTintList =
                    ColorStateList.valueOf(configuration.getReceiverBackgroundColor())
            } else {
                holder.tvMessage?.setTextColor(configuration.getSenderTextColor())
                holder.tvMessage?.backgroundTintList =
                    ColorStateList.valueOf(configuration.getSenderBackgroundColor())
            }
        } else if (holder.ivImage != null) {
            TwilioHelper.getInstance()!!
                .loadTwilioImage(data.media!!, holder.ivImage!!, context, holder.progress)
        } else if (holder.player_view != null) {
            TwilioHelper.getInstance()!!
                .loadTwilioVideo(
                    data.media!!,
                    ".mp4",
                    context,
                    holder.ivImageVideo!!,
                    holder.progress
                )
            // The progress bar is hidden right after the video load is requested.
            holder.progress?.visibility = View.GONE

        } else if (holder.voicePlayerView != null) {
            // Only the background colour differs between the two sides; both load the audio as
            // mp3.
            if (!data.member?.identity.equals(myId)) {
                holder.voicePlayerView?.setViewBackgroundColor(context.getColor(R.color.black))
                TwilioHelper.getInstance()!!
                    .loadTwilioAudio(
                        data.media!!,
                        holder.voicePlayerView!!,
                        "mp3",
                        context
                    )
            } else {
                holder.voicePlayerView?.setViewBackgroundColor(context.getColor(R.color.green))
                TwilioHelper.getInstance()!!
                    .loadTwilioAudio(
                        data.media!!,
                        holder.voicePlayerView!!,
                        "mp3",
                        context
                    )
            }
        } else if (holder.fileView != null) {
            // Both sides make the same load call; the file name is then shown from the media.
            if (!data.member?.identity.equals(myId)) {
                TwilioHelper.getInstance()!!
                    .loadTwilioFile(
                        data.media!!,
                        holder.fileView!!,
                        context,
                        holder.progress,
                        holder.downloadIcon!!,
                        holder.documentIcon!!
                    )
            } else {
                TwilioHelper.getInstance()!!
                    .loadTwilioFile(
                        data.media!!,
                        holder.fileView!!,
                        context,
                        holder.progress,
                        holder.downloadIcon!!,
                        holder.documentIcon!!
                    )
            }
            holder.fileNameTV?.text = data.media!!.fileName
        }

        // Runs for every kind of row; on layouts without these views the safe calls do nothing.
        // Time is printed as hh:mm a in the default locale.
        holder.tvMessage?.text = data.messageBody
        holder.tvDateTime?.text =
            SimpleDateFormat("hh:mm a", Locale.getDefault()).format(data.dateCreatedAsDate);

    }

    override fun handleMessage(msg: android.os.Message): Boolean {
        TODO("Not yet implemented")
    }

    inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {
        var tvMessage: TextView? = itemView.findViewById(R.id.tvMessage)
        var tvDateTime: TextView? = itemView.findViewById(R.id.tvDateTime)
        var ivImage: ImageView? = itemView.findViewById(R.id.ivImage)
        var ivImageVideo: ImageView? = itemView.findViewById(R.id.ivImageVideo)
        var profile_image: ImageView? = itemView.findViewById(R.id.profile_image)
        var downloadIcon: ImageView? = itemView.findViewById(R.id.downloadIcon)
        var documentIcon: ImageView? = itemView.findViewById(R.id.documentIcon)
        var fileNameTV: TextView? = itemView.findViewById(R.id.fileNameTV)

        var fileView: ImageView? = itemView.findViewById(R.id.thumbnailView)
        var voicePlayerView: VoicePlayerView? = itemView.findViewById(R.id.voicePlayerView)
        var player_view: PlayerView? = itemView.findViewById(R.id.video_view)
        var progress: ProgressBar? = itemView.findViewById(R.id.progress)

        override fun onClick(v: View?) {

        }

        override fun onProgressChanged(p0: SeekBar?, p1: Int, p2: Boolean) {
            TODO("Not yet implemented")
        }

        override fun onStartTrackingTouch(p0: SeekBar?) {
            TODO("Not yet implemented")
        }

        override fun onStopTrackingTouch(p0: SeekBar?) {
            TODO("Not yet implemented")
        }

    }

    fun setConfigration(configration: Configuration) {
        configuration = configration
    }


    /**
     * When the top entry is the upload placeholder, a message whose media type equals VIDEO_TYPE
     * goes above it at 0 and any other message goes at 1, below it; otherwise the message goes to
     * 0. E.g. [null, m1] plus a text message gives [null, text, m1].
     */
    fun addMessage(item: Message) {
        if (dataList?.size!! > 0) {
            if (dataList?.get(0) == null) {
                if (item.media?.type == TwilioHelper.VIDEO_TYPE) {
                    dataList?.add(0, item)
                    notifyItemInserted(0)
                    return
                }
                dataList?.add(1, item)
                notifyItemInserted(1)
                return

            }
        }
        dataList?.add(0, item)
        notifyItemInserted(0)
    }

    /**
     * Keeps the caller's list object itself, so later inserts and removals show up in that list
     * too.
     */
    fun setList(list: ArrayList<Message?>, myId: String) {
        this.dataList = list
        this.myId = myId
        notifyDataSetChanged()
    }

    /**
     * Reads the entry at the end of the list; an empty list or a null entry there throws.
     */
    fun getLastIndex(): Long {
        val item = dataList!![dataList!!.size - 1]
        return item?.messageIndex!!
    }

    /**
     * Notifies only the new range, starting at the old size; e.g. 20 rows plus 10 gives an insert
     * of 10 at position 20.
     */
    fun updateList(data: ArrayList<Message?>) {
        val position: Int = dataList!!.size
        this.dataList!!.addAll(data)
        notifyItemRangeInserted(position, data.size)
    }

    /**
     * Adds the null placeholder at the top and scrolls to it so the upload row is on screen;
     * compression starts when that row is bound.
     */
    fun uploadVideo(videoPath: String, rvManager: LinearLayoutManager) {
        this.videoPath = videoPath
        dataList?.add(0, null)
        notifyItemInserted(0)
        rvManager.scrollToPosition(0)

    }

    private fun compressVideo(videoPath: String, progress: ProgressBar?, holder: VH) {
        progress?.visibility = View.VISIBLE
        // Output goes to the app's external files directory under a name stamped with the current
        // time in milliseconds, so repeated uploads do not overwrite each other.
        val destPath: String =
            context.getExternalFilesDir(null)?.absolutePath + "/vets_video" + System.currentTimeMillis() + ".mp4"
        VideoCompressor.start(
            videoPath,
            destPath,
            object : CompressionListener {
                override fun onStart() {

                }

                // The compressed file is opened and sent as a video message; the listener passed
                // along hides the progress bar and removes the placeholder row at the holder's
                // current adapter position.
                override fun onSuccess() {
                    TwilioHelper.getInstance()?.sendTwilioMessage(
                        System.currentTimeMillis().toString() + ".mp4",
                        context.contentResolver.openInputStream(
                            Uri.fromFile(
                                File(
                                    destPath
                                )
                            )
                        ),
                        TwilioHelper.VIDEO_TYPE,
                        object : View.OnClickListener {
                            override fun onClick(p0: View?) {
                                progress?.visibility = View.GONE
                                dataList?.removeAt(holder.adapterPosition)
                                notifyItemRemoved(holder.adapterPosition)
                            }
                        }
                    )
                }

                override fun onFailure(failureMessage: String) {}

                // Animated setProgress needs API 24, hence the annotation; the percent is
                // truncated, e.g. 42.7 shows 42.
                @RequiresApi(Build.VERSION_CODES.N)
                override fun onProgress(percent: Float) {
                    progress?.setProgress(percent.toInt(), true)
                }

                override fun onCancelled() {

                }
            },
            VideoQuality.LOW,
            isMinBitRateEnabled = false,
            keepOriginalResolution = true
        )
    }
}
