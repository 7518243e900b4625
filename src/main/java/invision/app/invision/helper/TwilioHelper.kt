/*
 * Wraps the Twilio Chat SDK for the app's chat screens and handles three jobs. It creates one
 * ChatClient from a token and registers the push token with it. It selects the current channel,
 * then sends text and media to that channel, pages its history and forwards live events to a
 * ClickInterface as numeric codes. It downloads message media, caching each item by its media sid
 * through RealmHelper: image bytes are kept as they are, while video, audio and documents are
 * written to app-specific external files. Callers must run a createChannel first, then a
 * setTwilioChannel, before sending or loading messages, because those methods dereference the
 * client and channel directly.
 */
package invision.app.invision.helper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import android.widget.VideoView

import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity

import com.bumptech.glide.Glide
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.gson.Gson
import com.twilio.chat.CallbackListener
import com.twilio.chat.Channel
import com.twilio.chat.ChannelListener
import com.twilio.chat.ChatClient
import com.twilio.chat.ChatClientListener
import com.twilio.chat.ErrorInfo
import com.twilio.chat.Member
import com.twilio.chat.Message
import com.twilio.chat.ProgressListener
import com.twilio.chat.StatusListener
import com.twilio.chat.User

import invision.app.invision.chatsdk.ChatActivity
import invision.app.invision.chatsdk.FullScreenImageActivity
import invision.app.invision.interfaces.ClickInterface
import invision.app.invision.model.AttributeModel
import invision.app.invision.model.MediaModel

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Collections

import me.jagar.chatvoiceplayerlibrary.VoicePlayerView

/**
 * Instances come from getInstance. The client and push token live on the instance. The current
 * channel and the live message listener live in the companion, so every instance shares them and
 * they remain after the singleton is reset.
 */
class TwilioHelper {

    /**
     * Null until ChatClient.create succeeds in either createChannel. Most methods return early
     * while it is null, but getMyId dereferences it directly, so it needs a connected client.
     */
    private var twilioChatClient: ChatClient? = null
    /**
     * Kept after registration so unregisterFcmToken can pass the same token object back to the
     * SDK. It stays null if setupFcmToken returned early.
     */
    private var fcmToken: ChatClient.FCMToken? = null

    companion object {
        var count = 0
        /**
         * The channel that every send, typing, paging and read call works on. Only the
         * setTwilioChannel overloads assign it.
         */
        private var twilioChannel: Channel? = null
        private var twilioHelper: TwilioHelper? = null
        /** The live listener that getTwilioMessage attached last, with the channel it is on. */
        private var liveListener: Pair<Channel, ChannelListener>? = null
        /**
         * Type prefixes ending in a slash, shared through the companion.
         */
        var IMAGE_TYPE = "image/"
        var VIDEO_TYPE = "video/"
        var AUDIO_TYPE = "audio/"
        var FILE_TYPE = "file/"


        /**
         * Creates the shared helper on the first call and returns that same one afterwards.
         * unregisterFcmToken clears it on success, and the next call then builds a new instance
         * with no client.
         */
        fun getInstance(): TwilioHelper? {
            return if (twilioHelper == null) {
                twilioHelper = TwilioHelper()

                twilioHelper
            } else {
                twilioHelper
            }
        }
    }

    /**
     * Returns silently when the token is null or empty or no client exists yet, so both
     * createChannel variants call it only after the client is assigned. On success it reports code
     * 0 with a null item. Both callers shown pass no interface, so nothing is reported.
     * Registration errors go only to the listener's default handler.
     */
    private fun setupFcmToken(token: String?, context: Context?, clickInterface: ClickInterface?) {
        if (token == null || token.isEmpty() || twilioChatClient == null) return
        fcmToken = ChatClient.FCMToken(token)
        twilioChatClient!!.registerFCMToken(fcmToken, object : StatusListener() {
            override fun onSuccess() {
                clickInterface?.onItemClick(0, null)
            }

            override fun onError(errorInfo: ErrorInfo?) {
                super.onError(errorInfo)
            }

        })
    }

    /**
     * Tears the session down only when a token was registered. On success the client and the
     * singleton are dropped, so the next getInstance starts unconnected and createChannel will
     * build a new client. If unregistering fails or no token was registered, both are kept.
     */
    fun unregisterFcmToken() {

        if (fcmToken != null && twilioChatClient != null) {
            twilioChatClient!!.unregisterFCMToken(fcmToken, object : StatusListener() {
                override fun onSuccess() {
                    twilioChatClient = null
                    twilioHelper = null
                }

            })
        }

    }

    /**
     * Sends a plain text body on the current channel. Once the server accepts it, every message in
     * the channel is marked as consumed, so nothing shows as unread for this user after sending.
     * Send errors fall to the listener's default handler only.
     */
    fun sendTwilioMessage(msg: String?) {
        // Only the client is checked. A channel must already have been set through
        // setTwilioChannel, because twilioChannel is dereferenced with !!.
        if (twilioChatClient == null) return
        val messages = twilioChannel!!.messages
        val options = Message.options()
            .withBody(msg)
        messages?.sendMessage(options, object : CallbackListener<Message>() {
            override fun onSuccess(message: Message) {
                twilioChannel?.messages?.setAllMessagesConsumedWithResult(null)

            }
        })
    }

    /**
     * Sends one media message built from the stream, file name and content type. Unlike the text
     * overload it does not check for a client, so it relies on setTwilioChannel having run. On
     * success the caller's click listener is invoked with a null View as a done signal. On error
     * nothing is reported back.
     */
    fun sendTwilioMessage(
        name: String?,
        stream: InputStream?, type: String?, sucess: View.OnClickListener?
    ) {

        val messages = twilioChannel!!.messages
        val options = Message.options()
        options.withMediaFileName(name).withMedia(stream, type)
        messages.sendMessage(options, object : CallbackListener<Message>() {
            override fun onSuccess(message: Message) {
                sucess?.onClick(null)
            }

            override fun onError(e: ErrorInfo) {
                super.onError(e)
            }
        })
    }

    /**
     * Leaves the current channel and passes the SDK's result to listener. twilioChannel still
     * points at the left channel afterwards.
     */
    fun endChat(listener: StatusListener?, reason: Int) {

        twilioChannel?.leave(listener)

    }

    /**
     * Sends a typing signal on the current channel and does nothing while no channel is set.
     */
    fun typing() {
        twilioChannel?.typing()
    }


    /**
     * Builds only the chat client, not a channel. If a client already exists the call does
     * nothing, so no SYNC broadcast follows. Each SDK client event is ignored except
     * synchronization.
     */
    fun createChannel(context: Context?, twilioToken: String, firebaseToken: String) {
        if (twilioChatClient == null) {
            val props = ChatClient.Properties.Builder().createProperties()
            // Double quotes are stripped from the token, so a value stored as a JSON string,
            // "\"abc.def\"", is passed as abc.def.
            ChatClient.create(context!!, twilioToken.replace("\"", ""), props, object :
                CallbackListener<ChatClient>() {
                override fun onSuccess(chat: ChatClient) {
                    twilioChatClient = chat
                    // Registration runs only after the client is stored, because setupFcmToken
                    // returns while twilioChatClient is null.
                    setupFcmToken(firebaseToken, context, null)
                    chat.setListener(object : ChatClientListener {
                        override fun onChannelAdded(p0: Channel?) {}

                        override fun onChannelUpdated(p0: Channel?, p1: Channel.UpdateReason?) {}

                        override fun onChannelDeleted(p0: Channel?) {}

                        override fun onChannelSynchronizationChange(p0: Channel?) {}

                        override fun onError(p0: ErrorInfo?) {}

                        override fun onUserUpdated(p0: User?, p1: User.UpdateReason?) {}

                        override fun onUserSubscribed(p0: User?) {}

                        override fun onUserUnsubscribed(p0: User?) {}

                        override fun onClientSynchronization(p0: ChatClient.SynchronizationStatus?) {

                            if(p0 == ChatClient.SynchronizationStatus.COMPLETED)
                                // Once the client has finished syncing, it broadcasts an Intent
                                // whose action is "SYNC" for any receiver registered for that
                                // action. The context must be non-null and still usable when this
                                // asynchronous callback runs.
                                context!!.sendBroadcast(Intent("SYNC"))
                        }

                        override fun onNewMessageNotification(p0: String?, p1: String?, p2: Long) {}

                        override fun onAddedToChannelNotification(p0: String?) {}

                        override fun onInvitedToChannelNotification(p0: String?) {}

                        override fun onRemovedFromChannelNotification(p0: String?) {}

                        override fun onNotificationSubscribed() {}

                        override fun onNotificationFailed(p0: ErrorInfo?) {}

                        override fun onConnectionStateChange(p0: ChatClient.ConnectionState?) {}

                        override fun onTokenExpired() {}

                        override fun onTokenAboutToExpire() {}

                        override fun onChannelJoined(p0: Channel?) {}

                        override fun onChannelInvited(p0: Channel?) {}


                    })
                }

                override fun onError(errorInfo: ErrorInfo) {
                    super.onError(errorInfo)

                    // Shows the SDK error text. The client stays null, so a later call tries to
                    // create it again.
                    Toast.makeText(context, errorInfo.message, Toast.LENGTH_LONG).show()
                }
            })
        }
    }

    /**
     * Creates the client like the other overload. Once the client reports sync COMPLETED, it looks
     * up channelId and opens ChatActivity through setTwilioChannel. If a client already exists,
     * nothing happens at all, not even navigation, so callers then need setTwilioChannel directly.
     */
    fun createChannel(
        activity: Activity,
        context: Context?,
        twilioToken: String,
        firebaseToken: String,
        channelId: String,
        configuration: Configuration
    ) {
        if (twilioChatClient == null) {
            val props = ChatClient.Properties.Builder().createProperties()
            ChatClient.create(context!!, twilioToken.replace("\"", ""), props, object :
                CallbackListener<ChatClient>() {
                override fun onSuccess(chat: ChatClient) {
                    twilioChatClient = chat
                    setupFcmToken(firebaseToken, context, null)
                    chat.setListener(object : ChatClientListener {
                        override fun onChannelAdded(p0: Channel?) {}

                        override fun onChannelUpdated(p0: Channel?, p1: Channel.UpdateReason?) {}

                        override fun onChannelDeleted(p0: Channel?) {}

                        override fun onChannelSynchronizationChange(p0: Channel?) {}

                        override fun onError(p0: ErrorInfo?) {}

                        override fun onUserUpdated(p0: User?, p1: User.UpdateReason?) {}

                        override fun onUserSubscribed(p0: User?) {}

                        override fun onUserUnsubscribed(p0: User?) {}

                        override fun onClientSynchronization(p0: ChatClient.SynchronizationStatus?) {

                            if (p0 == ChatClient.SynchronizationStatus.COMPLETED) {
                                // The channel lookup runs only on COMPLETED; earlier
                                // synchronization states are ignored.
                                setTwilioChannel(activity, channelId, configuration)
                            }
                        }

                        override fun onNewMessageNotification(p0: String?, p1: String?, p2: Long) {}

                        override fun onAddedToChannelNotification(p0: String?) {}

                        override fun onInvitedToChannelNotification(p0: String?) {}

                        override fun onRemovedFromChannelNotification(p0: String?) {}

                        override fun onNotificationSubscribed() {}

                        override fun onNotificationFailed(p0: ErrorInfo?) {}

                        override fun onConnectionStateChange(p0: ChatClient.ConnectionState?) {}

                        override fun onTokenExpired() {
                        }

                        override fun onTokenAboutToExpire() {}

                        override fun onChannelJoined(p0: Channel?) {}

                        override fun onChannelInvited(p0: Channel?) {}


                    })
                }

                override fun onError(errorInfo: ErrorInfo) {
                    super.onError(errorInfo)

                    Toast.makeText(context, errorInfo.message, Toast.LENGTH_LONG).show()
                }
            })
        }
    }
    /**
     * Installs its own client listener in place of the one set by createChannel, so the SYNC
     * broadcast or automatic navigation no longer fires after this call. Events reach
     * clickInterface as codes: 0 channel added, 1 updated, 2 deleted, 3 new-message notification
     * carrying the channel SID. The returned list is the subscribed channels at this moment; later
     * changes arrive only through the callbacks.
     */
    fun getChannelList(clickInterface: ClickInterface, activity: FragmentActivity?): List<Channel>? {

        if (twilioChatClient != null) {
            twilioChatClient!!.setListener(object : ChatClientListener {
                override fun onChannelAdded(channel: Channel?) {
                    clickInterface.onItemClick(0, channel)
                }

                override fun onChannelUpdated(channel: Channel?, reason: Channel.UpdateReason?) {
                    clickInterface.onItemClick(1, channel)
                }

                override fun onChannelDeleted(channel: Channel?) {
                    clickInterface.onItemClick(2, channel)
                }

                override fun onChannelSynchronizationChange(channel: Channel?) {}

                override fun onError(error: ErrorInfo?) {}

                override fun onUserUpdated(user: User?, updateReason: User.UpdateReason?) {}

                override fun onUserSubscribed(user: User) {}

                override fun onUserUnsubscribed(user: User) {}

                override fun onClientSynchronization(synchronizationStatus: ChatClient.SynchronizationStatus?) {
                    if (synchronizationStatus == ChatClient.SynchronizationStatus.COMPLETED) {

                        // Sync completion also uses code 2, but carries the status name string
                        // ("COMPLETED") instead of a Channel, so the receiver must tell the two
                        // apart by the item's type.
                        clickInterface.onItemClick(2, synchronizationStatus.name)


                    }
                }

                override fun onNewMessageNotification(channelSid: String?, messageSid: String?, messageIndex: Long) {
                    clickInterface.onItemClick(3, channelSid)
                }

                override fun onAddedToChannelNotification(channelSid: String?) {}

                override fun onInvitedToChannelNotification(channelSid: String?) {}

                override fun onRemovedFromChannelNotification(channelSid: String?) {}

                override fun onNotificationSubscribed() {
                }

                override fun onNotificationFailed(errorInfo: ErrorInfo?) {
                }

                override fun onConnectionStateChange(connectionState: ChatClient.ConnectionState?) {
                }

                override fun onTokenExpired() {
                }

                override fun onTokenAboutToExpire() {
                }

                override fun onChannelJoined(channel: Channel) {}

                override fun onChannelInvited(channel: Channel) {}
            })
        }
        // Returns null when no client exists; an empty list is passed through as it is.
        if (twilioChatClient != null && twilioChatClient!!.channels != null) {
            return twilioChatClient!!.channels.subscribedChannels
        }
        return null
    }

    /**
     * Sets the current channel directly, with no lookup and no callback.
     */
    fun setTwilioChannel(channel: Channel) {
        twilioChannel = channel
    }


    /**
     * Strips quotes from the id, fetches the channel, stores it and then reports code 0 with a
     * null item so the caller knows sends and history loads can start. Without a client, or when
     * the lookup fails, the listener is never called.
     */
    fun setTwilioChannel(channelId: String, listner: ClickInterface) {
        if (twilioChatClient != null && twilioChatClient!!.channels != null) {
            twilioChatClient!!.channels.getChannel(channelId.replace("\"", ""), object :
                CallbackListener<Channel?>() {
                override fun onSuccess(channel: Channel?) {
                    twilioChannel = channel
                    listner.onItemClick(0, null)

                }

                override fun onError(errorInfo: ErrorInfo?) {
                    super.onError(errorInfo)

                }
            })
        }
    }

    /**
     * Stores the looked-up channel before starting ChatActivity, so that screen finds the channel
     * already set. Success and failure are both logged with the channel id.
     */
    fun setTwilioChannel(activity: Activity, channelId: String, configuration: Configuration) {
        if (twilioChatClient != null && twilioChatClient!!.channels != null) {
            twilioChatClient!!.channels.getChannel(channelId.replace("\"", ""), object :
                CallbackListener<Channel?>() {
                override fun onSuccess(channel: Channel?) {
                    twilioChannel = channel
                    val intent = Intent(activity, ChatActivity::class.java)
                    // ChatActivity reads the configuration back under "config".
                    intent.putExtra("config", configuration)
                    activity.startActivity(intent)

                    Log.d("twiChannelSuccess", channelId)
                }

                override fun onError(errorInfo: ErrorInfo?) {
                    super.onError(errorInfo)
                    Log.d("twiChannelFail", channelId)
                }
            })
        }
    }


    /**
     * Does nothing without a client or an interface. An index of 0 or less is the first load: up
     * to the last 20 messages go out as code 0, and a live listener is attached that reports a new
     * message as code 1, typing started as 4 and ended as 5. A positive index fetches an older
     * page of up to 20 through getMessagesBefore and reports it as code 2. Both pages are reversed
     * in place before delivery. A channel must be set, since paging and addListener use !!.
     */
    fun getTwilioMessage(index: Long, genericInterface: ClickInterface?) {
        if (twilioChatClient != null && genericInterface != null) {

            if (index > 0) {
                // Paging leaves the live listener untouched; only a first load replaces it.
                twilioChannel!!.messages.getMessagesBefore(
                    index,
                    20,
                    object : CallbackListener<List<Message>?>() {
                        override fun onSuccess(messages: List<Message>?) {
                            // Reverses the SDK's list in place, so the receiver gets it in the
                            // opposite order to the one the SDK returned.
                            Collections.reverse(messages)
                            genericInterface.onItemClick(2, messages)
                        }

                        override fun onError(errorInfo: ErrorInfo?) {
                            super.onError(errorInfo)
                        }
                    })
            } else {

                twilioChannel?.messages?.getLastMessages(20, object : CallbackListener<List<Message>>() {
                    override fun onSuccess(messages: List<Message>) {
                        Collections.reverse(messages)
                        genericInterface.onItemClick(0, messages)
                    }
                })
                // One live listener at a time: the one an earlier chat screen attached is removed
                // first, so a new message reaches only the latest screen, once.
                liveListener?.let { (channel, listener) -> channel.removeListener(listener) }
                val listener = object : ChannelListener {
                    override fun onMessageAdded(message: Message?) {
                        genericInterface.onItemClick(1, message)
                    }

                    override fun onTypingStarted(p0: Channel?, p1: Member?) {
                        genericInterface.onItemClick(4, null)
                    }

                    override fun onTypingEnded(p0: Channel?, p1: Member?) {
                        genericInterface.onItemClick(5, null)
                    }

                    override fun onMemberAdded(p0: Member?) {}
                    override fun onMemberDeleted(p0: Member?) {}

                    override fun onMessageUpdated(p0: Message?, p1: Message.UpdateReason?) {}

                    override fun onMemberUpdated(p0: Member?, p1: Member.UpdateReason?) {}


                    override fun onMessageDeleted(p0: Message?) {}

                    override fun onSynchronizationChanged(p0: Channel?) {}

                }
                twilioChannel!!.addListener(listener)
                // The channel is stored with the listener, so the next first load removes it from
                // the right channel even if twilioChannel has changed since.
                liveListener = twilioChannel!! to listener
            }
        }
    }

    /**
     * Requires a connected client, because the client is dereferenced with !!.
     */
    fun getMyId(): String {
        return twilioChatClient!!.myIdentity
    }

    /**
     * Shows an image message. On a cache hit the stored bytes go straight to Glide with no
     * progress shown. On a miss the media downloads into memory, the bytes are cached under
     * media.sid and then displayed. context must be an Activity, because the download callback
     * casts it to check whether the screen was destroyed.
     */
    fun loadTwilioImage(
        media: Message.Media,
        ivImage: ImageView, context: Context, progessBar: ProgressBar?
    ) {

        val out = ByteArrayOutputStream()
        // The cache key is the media sid; null means the media has not been stored yet.
        var store = RealmHelper.instance.getStoreMedia(media.sid)
        if (store == null)
            media.download(out, object : StatusListener() {
                override fun onSuccess() {
                    var imageBytes = out.toByteArray()
                    var store = MediaModel()
                    store.id = media.sid
                    store.imageFile = imageBytes
                    // Bytes are cached before the destroyed check, so a download that finishes
                    // after the screen closed is still kept for the next bind.
                    RealmHelper.instance.storeMedia(store)
                    if (!(context as Activity).isDestroyed) {
                        Glide.with(context)
                            .load(store.imageFile)
                            .into(ivImage)
                    }
                }

                override fun onError(error: ErrorInfo) {}
            }, object : ProgressListener() {
                override fun onStarted() {
                    progessBar?.visibility = ProgressBar.VISIBLE
                }

                // setProgress(int, boolean) exists from API 24; below it the update is dropped, as
                // in loadTwilioFile. The raw byte count is used as the progress value, so the bar's
                // max must be in bytes too.
                override fun onProgress(bytes: Long) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) progessBar?.setProgress(bytes.toInt(), true)
                }

                override fun onCompleted(mediaSid: String) {
                    progessBar?.visibility = ProgressBar.GONE
                }


            })
        else
            Glide.with(context)
                .load(store.imageFile)
                .into(ivImage)

        // The tap handler is attached at once, even before the download finishes, and passes only
        // the sid and the type "image" to the full-screen screen.
        ivImage.setOnClickListener {
            val intent = Intent(context, FullScreenImageActivity::class.java)
            intent.putExtra("media_id", media.sid)
            intent.putExtra("media_type", "image")
            context.startActivity(intent)
        }
    }

    /**
     * Shows a frame of a video message. On a miss, the download is written to a file through
     * loadVideo and Glide loads that path into the image view. A cache hit loads the stored path
     * with a thumbnail at 10% size requested first. context must be an Activity for the destroyed
     * check.
     */
    fun loadTwilioVideo(
        media: Message.Media,
        extension: String, context: Context, ivImageVideo: ImageView, progessBar: ProgressBar?
    ) {
        val out = ByteArrayOutputStream()
        var store = RealmHelper.instance.getStoreMedia(media.sid)
        if (store == null)
            media.download(out, object : StatusListener() {
                override fun onSuccess() {

                    val videoByteArray = out.toByteArray()
                    // When the screen is already gone, no file is written and the path is empty.
                    val path = if (!(context as Activity).isDestroyed) {
                        val videoPath = loadVideo(videoByteArray, media.sid, extension, context)
                        Glide.with(context)
                            .load(videoPath)
                            .into(ivImageVideo)
                        videoPath
                    } else ""

                    var store = MediaModel()
                    store.id = media.sid
                    store.path = path
                    // No path is cached for a closed screen or a failed write, so the next bind
                    // downloads it again.
                    if (!path.isNullOrEmpty()) RealmHelper.instance.storeMedia(store)
                }

                override fun onError(errorInfo: ErrorInfo) {}
            }, object : ProgressListener() {
                override fun onCompleted(mediaSid: String) {

                    progessBar?.visibility = ProgressBar.GONE

                }

                override fun onStarted() {
                    progessBar?.visibility = ProgressBar.VISIBLE
                }

                override fun onProgress(bytes: Long) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) progessBar?.setProgress(bytes.toInt(), true)
                }
            }) else
            Glide.with(context)
                .load(store.path)
                .thumbnail(0.1f)
                .into(ivImageVideo)
        // A tap opens the full-screen screen with the sid and the type "video".
        ivImageVideo.setOnClickListener {
            val intent = Intent(context, FullScreenImageActivity::class.java)
            intent.putExtra("media_id", media.sid)
            intent.putExtra("media_type", "video")
            context.startActivity(intent)
        }
    }


    /**
     * Plays a video message in a VideoView as soon as its file path is known, from the cache or
     * after download. Download errors and progress are ignored, so nothing plays if the download
     * fails.
     */
    fun loadTwilioVideo(
        media: Message.Media,
        videoPlayer: VideoView,
        extension: String,
        context: Context
    ) {
        val out = ByteArrayOutputStream()
        var store = RealmHelper.instance.getStoreMedia(media.sid)
        if (store == null)
            media.download(out, object : StatusListener() {
                override fun onSuccess() {
                    val videoByteArray = out.toByteArray()
                    // A failed write gives no path: nothing is played or cached, and the next load
                    // downloads again.
                    val path = loadVideo(videoByteArray, media.sid, extension, context) ?: return
                    videoPlayer.setVideoURI(Uri.parse(path))
                    videoPlayer.start()
                    var store = MediaModel()
                    store.id = media.sid
                    store.path = path
                    RealmHelper.instance.storeMedia(store)
                }

                override fun onError(errorInfo: ErrorInfo) {}
            }, object : ProgressListener() {
                override fun onCompleted(mediaSid: String) {}

                override fun onStarted() {}

                override fun onProgress(bytes: Long) {}
            }) else {
            // A cached entry for this sid must carry a path, as the video and audio loaders store;
            // an entry with only image bytes would fail this !!.
            val path = store.path!!
            videoPlayer.setVideoURI(Uri.parse(path))
            videoPlayer.start()
        }
    }

    /**
     * Writes the bytes to a new file in the app's external Movies directory and returns its
     * absolute path, or null if an IOException occurs.
     */
    private fun loadVideo(
        videoByteArray: ByteArray, name: String, extension: String,
        context: Context
    ): String? {
        // Create temporary file from video ByteArray
        val tempMp4File: File?
        var path: String? = null
        try {
            // The prefix is "video_" plus the sid and the suffix is extension as given, so
            // extension must include its dot: ".mp4" gives video_<sid><random digits>.mp4. When
            // getExternalFilesDir returns null, createTempFile falls back to the default temp
            // directory.
            tempMp4File = File.createTempFile("video_$name", extension, context.getExternalFilesDir(Environment.DIRECTORY_MOVIES))
            // The file is only asked to be removed when the VM exits normally, while its path
            // stays cached until then.
            tempMp4File.deleteOnExit()
            FileOutputStream(tempMp4File).use { it.write(videoByteArray) }
            path = tempMp4File.absolutePath
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
        // Returns null when writing fails; callers then neither play nor cache it.
        return path
    }

    /**
     * Same steps as loadVideo, but with the prefix "audio_" in the app's external Music directory.
     * It returns null when writing fails.
     */
    private fun loadAudio(
        audioByteArray: ByteArray, name: String,
        extension: String, context: Context
    ): String? {
        // Create temporary file from audio ByteArray
        val tempAudioFile: File?
        var path: String? = null
        try {
            tempAudioFile = File.createTempFile("audio_$name", extension, context.getExternalFilesDir(Environment.DIRECTORY_MUSIC))
            tempAudioFile.deleteOnExit()
            FileOutputStream(tempAudioFile).use { it.write(audioByteArray) }
            path = tempAudioFile.absolutePath
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
        return path
    }

    /**
     * Builds a new player on each call and attaches it to the view before setting the media.
     * Neither overload starts playback or releases a previous player, so releasing falls to
     * whoever replaces it.
     */
    private fun setPlayer(playerView: PlayerView, path: String, context: Context) {
        val player = SimpleExoPlayer.Builder(context).build()
        playerView.player = player
        val mediaItem = MediaItem.fromUri(path)
        playerView.player?.setMediaItem(mediaItem)
        playerView.player?.prepare()
    }

    /**
     * Prepares the player with its media before attaching it to the view; otherwise it matches the
     * PlayerView overload.
     */
    private fun setPlayer(playerView: StyledPlayerView, path: String, context: Context) {
        val player = SimpleExoPlayer.Builder(context).build()
        val mediaItem = MediaItem.fromUri(path)
        player.setMediaItem(mediaItem)
        player.prepare()
        playerView.player = player
    }

    /**
     * Gives a voice message's file path to the player view. It downloads only on a cache miss,
     * shows no progress and reports no errors, so a failed download leaves the view without audio.
     */
    fun loadTwilioAudio(
        media: Message.Media,
        voicePlayerView: VoicePlayerView,
        extension: String,
        context: Context
    ) {

        var store = RealmHelper.instance.getStoreMedia(media.sid)
        if (store == null) {
            val out = ByteArrayOutputStream()
            media.download(out, object : StatusListener() {
                override fun onSuccess() {

                    val audioByteArray = out.toByteArray()
                    // A failed write returns here, so nothing is set or cached and the next bind
                    // downloads again.
                    val path = loadAudio(audioByteArray, media.sid, extension, context) ?: return
                    voicePlayerView.setAudio(path)
                    var store = MediaModel()
                    store.id = media.sid
                    store.path = path
                    RealmHelper.instance.storeMedia(store)
                }

                override fun onError(errorInfo: ErrorInfo) {}
            }, object : ProgressListener() {
                override fun onCompleted(mediaSid: String) {
                }

                override fun onStarted() {
                }

                override fun onProgress(bytes: Long) {
                }
            })
        } else {
            // The cached entry must carry a path; the !! fails otherwise.
            val path = store.path!!
            voicePlayerView.setAudio(path)
        }
    }

    /**
     * Reads the EXIF orientation tag and converts it to degrees of rotation; a missing tag
     * defaults to normal and so gives 0.
     */
    fun getImageOrientation(imagePath: String?): Int {
        var rotate = 0
        try {
            // imagePath must be non-null: the !! throws a NullPointerException, which the
            // IOException catch does not handle.
            val exif = ExifInterface(imagePath!!)
            val orientation = exif
                .getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )
            // Only the three pure rotations map to degrees; for example ORIENTATION_ROTATE_90
            // gives 90, while flipped, transposed or unknown values give 0.
            rotate = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                else -> 0
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return rotate
    }

    /**
     * Marks every message in the current channel as consumed; it does nothing while no channel is
     * set.
     */
    fun readMessages() {
        twilioChannel?.messages?.setAllMessagesConsumedWithResult(null)
    }

    /**
     * Parses the channel's attributes as JSON into AttributeModel. Any exception, such as
     * malformed JSON, yields a model with all three fields null.
     */
    fun getCurrentChannelAttributes(): AttributeModel = try {
        Gson().fromJson(twilioChannel?.attributes.toString(), AttributeModel::class.java)
    } catch (e: Exception) {
        AttributeModel(null, null, null)
    }

    /**
     * Shows a document message by switching the download and document icons. On a miss it
     * downloads, writes the file through loadFile, caches the path and then shows the document
     * icon. A cache hit shows the document icon at once. context must be an Activity for the
     * destroyed check.
     */
    fun loadTwilioFile(
        media: Message.Media,
        fileView: ImageView, context: Context, progessBar: ProgressBar?,
        downloadIcon: ImageView, documentIcon: ImageView
    ) {
        val out = ByteArrayOutputStream()
        var extension = ".txt"
        try {
            // Takes everything from the last dot: "report.pdf" gives ".pdf". A name with no dot
            // makes lastIndexOf return -1, substring throws, and the default ".txt" stays.
            extension = media.fileName.substring(media.fileName.lastIndexOf("."))
        } catch (e: StringIndexOutOfBoundsException) {
            Log.e("ExtensionError", e.message!!)
        }
        val store = RealmHelper.instance.getStoreMedia(media.sid)
        if (store == null)
            media.download(out, object : StatusListener() {
                override fun onSuccess() {
                    val fileByteArray = out.toByteArray()
                    // For a destroyed screen the path is empty and nothing is cached, but the
                    // icons are still switched.
                    val path = if (!(context as Activity).isDestroyed) loadFile(fileByteArray, media.sid, extension, context) else ""
                    val file = MediaModel()
                    file.id = media.sid
                    file.path = path
                    if (!path.isNullOrEmpty()) RealmHelper.instance.storeMedia(file)
                    downloadIcon.visibility = View.GONE
                    progessBar?.visibility = View.GONE
                    documentIcon.visibility = View.VISIBLE
                }

                override fun onError(errorInfo: ErrorInfo) {}
            }, object : ProgressListener() {
                // While downloading, the progress bar and download icon show and the document icon
                // hides.
                override fun onStarted() {
                    progessBar?.visibility = ProgressBar.VISIBLE
                    downloadIcon.visibility = View.VISIBLE
                    documentIcon.visibility = View.GONE
                }

                // Only on API 24 and later, and with the raw byte count as the progress value.
                override fun onProgress(bytes: Long) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        progessBar?.setProgress(bytes.toInt(), true)
                    }
                }

                override fun onCompleted(mediaSid: String) {
                    progessBar?.visibility = ProgressBar.GONE
                    downloadIcon.visibility = View.GONE
                    documentIcon.visibility = View.VISIBLE
                }
            })
        else {
            // Already cached: the document icon shows straight away with no progress.
            downloadIcon.visibility = View.GONE
            progessBar?.visibility = View.GONE
            documentIcon.visibility = View.VISIBLE
        }
        // Reads the cache again at tap time, so a file that finished downloading after binding
        // still opens. When no path is stored, the tap does nothing.
        fileView.setOnClickListener {
            var store = RealmHelper.instance.getStoreMedia(media.sid)
            store?.path?.let {
                val myFile = File(it)
                val intent = Intent(Intent.ACTION_VIEW)
                val uri: Uri =
                    FileProvider.getUriForFile(context, context.applicationContext.packageName + ".provider", myFile)
                intent.data = uri
                // NEW_TASK lets the viewer start from any Context. The grant flags give the chosen
                // app access to the content URI.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

                // When no installed app handles the intent, a toast is shown instead of crashing.
                try {
                    context.startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(context, "No app available to open this file.", Toast.LENGTH_LONG).show()
                    Log.e("ActivityFound", e.message!!)
                }

            }
        }
    }

    /**
     * Writes document bytes into the app's external Movies directory with the prefix "file_" and
     * the given extension. It returns the absolute path, or null on an IOException, in which case
     * the caller caches nothing.
     */
    private fun loadFile(fileByteArray: ByteArray, name: String, extension: String, context: Context): String? {
        var path: String? = null
        try {
            val tempFile = File.createTempFile("file_$name", extension, context.getExternalFilesDir(Environment.DIRECTORY_MOVIES))
            tempFile.deleteOnExit()
            FileOutputStream(tempFile).use { it.write(fileByteArray) }
            path = tempFile.absolutePath
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
        return path
    }

    fun isClientReady() = false


}
