/*
 * Places an outgoing video call from the user to a vet through a Twilio Video room and reports how
 * it ended. Once camera and microphone permission is held, it builds local audio and video tracks,
 * sets codecs and encoding, and asks the backend for call info through callDr; that response names
 * the room connectToRoom joins and starts a 59-second ringing timer. When a remote participant
 * joins, the timer is cancelled, the remote video takes the main view and the local preview moves
 * to the thumbnail. Each ending path (hang up, decline, timeout, failed connect, remote leaving)
 * sets callStatus, reporting it through callDecline where shown, then finishes. onDestroy releases
 * tracks and broadcasts CALL_END.
 */
package invision.app.invision.chatsdk

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.twilio.audioswitch.AudioSwitch
import com.twilio.video.AudioCodec
import com.twilio.video.CameraCapturer
import com.twilio.video.CameraCapturer.CameraSource
import com.twilio.video.ConnectOptions
import com.twilio.video.EncodingParameters
import com.twilio.video.LocalAudioTrack
import com.twilio.video.LocalParticipant
import com.twilio.video.LocalVideoTrack
import com.twilio.video.OpusCodec
import com.twilio.video.RemoteAudioTrack
import com.twilio.video.RemoteAudioTrackPublication
import com.twilio.video.RemoteDataTrack
import com.twilio.video.RemoteDataTrackPublication
import com.twilio.video.RemoteParticipant
import com.twilio.video.RemoteVideoTrack
import com.twilio.video.RemoteVideoTrackPublication
import com.twilio.video.Room
import com.twilio.video.TwilioException
import com.twilio.video.Video
import com.twilio.video.VideoCodec
import com.twilio.video.VideoRenderer
import com.twilio.video.VideoTrack
import com.twilio.video.Vp8Codec
import invision.app.invision.helper.ApiUtils
import invision.app.invision.helper.CameraCapturerCompat
import invision.app.invision.helper.ConnectionHelper
import invision.app.invision.helper.ConnectionHelper.Companion.isWiFiConnected
import invision.app.invision.helper.TwilioHelper
import invision.app.invision.helper.VetsChatClient
import invision.app.invision.model.PetInfo
import invision.app.invision.model.PetWrapper
import invision.app.invision.model.ResponseWrapper
import invision.app.invision.model.RetrofitBaseCallBack
import invision.app.invision.model.StartChatRequest
import invision.app.invision.model.VideoCallModel
import kotlinx.android.synthetic.main.activity_twilio_call_start.*
import java.util.HashMap

class TwilioCallStartActivity :AppCompatActivity(), View.OnClickListener {

    /**
     * Passed to requestPermissions; onRequestPermissionsResult does not compare the request code
     * against it.
     */
    private val CAMERA_MIC_PERMISSION_REQUEST_CODE = 1
    private var localVideoTrack: LocalVideoTrack? = null
    private var localAudioTrack: LocalAudioTrack? = null
    private var cameraCapturerCompat: CameraCapturerCompat? = null
    /**
     * Whichever view currently renders the local camera, primary or thumbnail, so configration can
     * attach a recreated track to the same place.
     */
    private var localVideoView: VideoRenderer? = null
    /**
     * Set only when onDestroy disconnects the room, so the onDisconnected that follows skips
     * audioSwitch, already stopped, and the view moves.
     */
    private var disconnectedFromOnDestroy = false
    /**
     * Filled from the startCall response; uniqueName names the room to join and sid is sent as
     * room_sid, and callDecline sends nothing while this is null.
     */
    var callInfo: VideoCallModel? = null
    private var room: Room? = null
    /**
     * Assigned in callDr from the PETINFO intent extra.
     */
    private lateinit var pet: PetWrapper
    private val LOCAL_VIDEO_TRACK_NAME = "camera"
    private val LOCAL_AUDIO_TRACK_NAME = "mic"
    private var encodingParameters: EncodingParameters? = null
    private var localParticipant: LocalParticipant? = null
    /**
     * The last status handed to callDecline, or "completed" when the remote side leaves; onDestroy
     * broadcasts true only for "completed".
     */
    private var callStatus = ""
    /**
     * Saved in onCreate and restored in onDestroy, so the activity's stream choice does not
     * outlive it.
     */
    private var savedVolumeControlStream = 0
    private var audioCodec: AudioCodec? = null
    private var videoCodec: VideoCodec? = null
    /**
     * Stays false until configration sets it, which has to happen before connectToRoom reads it.
     */
    private var enableAutomaticSubscription = false

    /**
     * Started in onCreate, activated in connectToRoom, deactivated on disconnect and stopped in
     * onDestroy; every use after onCreate relies on !!.
     */
    private var audioSwitch: AudioSwitch? = null
    /**
     * Identity of the participant whose video is shown; removeRemoteParticipant ignores any other
     * identity.
     */
    private var remoteParticipantIdentity: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_twilio_call_start)
        window.statusBarColor = getColor(R.color.colorPrimary)
        ivDecline.setOnClickListener(this)
        ivRotateCamera.setOnClickListener(this)
        ivMute.setOnClickListener(this)
        ivCamera.setOnClickListener(this)
        ivCallingDecline.setOnClickListener(this)
        audioSwitch = AudioSwitch(applicationContext)
        // While this activity is in front, the volume keys control the voice-call stream.
        savedVolumeControlStream = volumeControlStream
        volumeControlStream = AudioManager.STREAM_VOICE_CALL

        // Without both permissions, track creation and the call request wait for
        // onRequestPermissionsResult.
        if (!checkPermissionForCameraAndMicrophone()) {
            requestPermissionForCameraAndMicrophone()
        } else {
            // Tracks must exist before configration, which dereferences cameraCapturerCompat with
            // !! whenever the video track is missing.
            createAudioAndVideoTracks()
            configration()
            // The call request is sent only when isWiFiConnected returns true; otherwise the
            // screen shows with no call placed.
            if (ConnectionHelper.isWiFiConnected(this@TwilioCallStartActivity)) {
                // Raised for each call request made here and reset to 0 in onDestroy.
                TwilioHelper.count += 1
                callDr(StartChatRequest())
            }
        }
        // Starts device detection with an empty listener; the device list is not used in this
        // activity.
        audioSwitch!!.start { audioDevices, audioDevice -> }
    }

    /**
     * True only when both CAMERA and RECORD_AUDIO are granted; either missing gives false.
     */
    private fun checkPermissionForCameraAndMicrophone(): Boolean {
        val resultCamera = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.CAMERA
        )
        val resultMic = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.RECORD_AUDIO
        )
        return resultCamera == PackageManager.PERMISSION_GRANTED &&
                resultMic == PackageManager.PERMISSION_GRANTED
    }

    /**
     * If a rationale is due for either permission, only a toast is shown and nothing is requested;
     * otherwise both are requested together and the answer arrives in onRequestPermissionsResult.
     */
    private fun requestPermissionForCameraAndMicrophone() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.CAMERA
            ) ||
            ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.RECORD_AUDIO
            )
        ) {
            Toast.makeText(
                this,
                R.string.permissions_needed,
                Toast.LENGTH_LONG
            ).show()
        } else {
            ActivityCompat.requestPermissions(
                this, arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO
                ),
                CAMERA_MIC_PERMISSION_REQUEST_CODE
            )
        }
    }

    private fun createAudioAndVideoTracks() { // Share your microphone
        // The audio track is created enabled, so the microphone is live as soon as it is
        // published.
        localAudioTrack = LocalAudioTrack.create(this, true, LOCAL_AUDIO_TRACK_NAME)

        // Share your camera
        cameraCapturerCompat = CameraCapturerCompat(this, getAvailableCameraSource())
        // The video track is fed by the capturer just built and starts enabled.
        localVideoTrack = LocalVideoTrack.create(
            this,
            true,
            cameraCapturerCompat!!.videoCapturer,
            LOCAL_VIDEO_TRACK_NAME
        )
        // Mirrored unconditionally here; the move methods later set mirroring from the actual
        // camera source.
        primaryVideoView.setMirror(true)
        localVideoTrack?.addRenderer(primaryVideoView)
        localVideoView = primaryVideoView
    }

    /**
     * Prefers the front camera and falls back to the back camera without checking that one.
     */
    private fun getAvailableCameraSource(): CameraSource {
        return if (CameraCapturer.isSourceAvailable(
                CameraSource.FRONT_CAMERA
            )
        ) CameraSource.FRONT_CAMERA else CameraSource.BACK_CAMERA
    }

    /**
     * Runs only from callDr's success callback, with callInfo set by then; encodingParameters must
     * already be set by configration or the !! below throws.
     */
    private fun connectToRoom() {
        // Audio routing is activated before joining so the call audio uses the selected device
        // from the start.
        audioSwitch!!.activate()

        val connectOptionsBuilder: ConnectOptions.Builder =
            ConnectOptions.Builder(VetsChatClient.twilioToken)
                .roomName(callInfo?.uniqueName!!)
                .enableDominantSpeaker(true)

        // A null track is left out of the options rather than joined as null.
        if (localAudioTrack != null) {
            connectOptionsBuilder
                .audioTracks(listOf(localAudioTrack))
        }

        if (localVideoTrack != null) {
            connectOptionsBuilder.videoTracks(listOf(localVideoTrack))
        }

        // Preferences come from configration: Opus for audio and VP8 without simulcast for video.
        connectOptionsBuilder.preferAudioCodecs(listOf(audioCodec))
        connectOptionsBuilder.preferVideoCodecs(listOf(videoCodec))

        connectOptionsBuilder.encodingParameters(encodingParameters!!)


        // Set true by configration, so remote tracks are subscribed without an explicit request
        // and onVideoTrackSubscribed fires for them.
        connectOptionsBuilder.enableAutomaticSubscription(enableAutomaticSubscription)

        (getSystemService(AUDIO_SERVICE) as AudioManager).isSpeakerphoneOn = true

        // Speakerphone is switched on just before connecting; Video.connect returns at once and
        // the outcome arrives on roomListener, while the returned Room is kept for getVetID,
        // onDestroy and later reconnects.
        room = Video.connect(this, connectOptionsBuilder.build(), roomListener())
    }

    @SuppressLint("SetTextI18n")
    private fun roomListener(): Room.Listener {
        return object : Room.Listener {
            override fun onConnected(room: Room) {
                // Kept so configration can publish a recreated video track into the live room;
                // onDisconnected clears it.
                localParticipant = room.localParticipant
                // A vet already in the room answers the call as one joining later does. Only the
                // first remote participant is shown; the break stops after one.
                for (participant in room.remoteParticipants) {
                    onParticipantConnected(room, participant)
                    break
                }
            }

            override fun onReconnecting(room: Room, twilioException: TwilioException) {
                // Shown during a network reconnect and hidden again by onReconnected or
                // onDisconnected.
                reconnectingProgressBar.visibility = View.VISIBLE
            }

            override fun onReconnected(room: Room) {
                reconnectingProgressBar.visibility = View.GONE
            }

            // A room that can't be joined ends the call now, as the ringing timeout would later.
            override fun onConnectFailure(room: Room, e: TwilioException) {
                // callInfo is already set here, since connecting only follows a successful
                // startCall, so callDecline does send the "notanswered" report.
                Toast.makeText(this@TwilioCallStartActivity, e.message, Toast.LENGTH_SHORT).show()
                callDecline("notanswered")
                finish()
            }

            /**
             * Also fires after a hang-up disconnect; clearing localParticipant keeps configration
             * from publishing into a closed room.
             */
            override fun onDisconnected(room: Room, e: TwilioException?) {
                localParticipant = null
                reconnectingProgressBar.visibility = View.GONE
                if (!disconnectedFromOnDestroy) {
                    audioSwitch!!.deactivate()
                    moveLocalVideoToPrimaryView()
                }
            }

            override fun onParticipantConnected(room: Room, remoteParticipant: RemoteParticipant) {
                // Cancels the 59-second timer so an answered call is never reported as not
                // answered.
                ringingHandler.removeCallbacksAndMessages(null)
                addRemoteParticipant(remoteParticipant)
                // Swaps the calling screen for the in-call views.
                callrecive.visibility = View.VISIBLE
                llBottomPannel.visibility = View.VISIBLE
                callingView.visibility = View.GONE
            }

            override fun onParticipantDisconnected(
                room: Room,
                remoteParticipant: RemoteParticipant
            ) {
                // The remote side leaving counts as a completed call; no callAction request is
                // sent here, only the CALL_END broadcast from onDestroy carries the result.
                removeRemoteParticipant(remoteParticipant)
                callStatus = "completed"
                finish()
            }

            override fun onRecordingStarted(room: Room) {
            }

            override fun onRecordingStopped(room: Room) {
            }
        }
    }

    private fun addRemoteParticipant(remoteParticipant: RemoteParticipant) {
        /*
         * This app only displays video for one additional participant per Room
         */
        if (thumbnailVideoView.visibility == View.VISIBLE) {
            Toast.makeText(
                this,
                "Multiple participants are not support in this UI",
                Toast.LENGTH_SHORT
            )
                .show()
            return
        }
        remoteParticipantIdentity = remoteParticipant.identity

        /*
         * Add remote participant renderer
         */
        if (remoteParticipant.remoteVideoTracks.isNotEmpty()) {
            // Only the first video publication is considered.
            val remoteVideoTrackPublication: RemoteVideoTrackPublication =
                remoteParticipant.remoteVideoTracks[0]

            /*
             * Only render video tracks that are subscribed to
             */
            if (remoteVideoTrackPublication.isTrackSubscribed) {
                // A track not yet subscribed is shown later through onVideoTrackSubscribed
                // instead.
                addRemoteParticipantVideo(remoteVideoTrackPublication.remoteVideoTrack!!)
            }
        }

        /*
         * Start listening for participant media events
         */
        remoteParticipant.setListener(remoteParticipantListener())
    }

    @SuppressLint("SetTextI18n")
    private fun removeRemoteParticipant(remoteParticipant: RemoteParticipant) {
        // Leaving by anyone but the shown participant changes nothing.
        if (remoteParticipant.identity != remoteParticipantIdentity) {
            return
        }

        if (remoteParticipant.remoteVideoTracks.isNotEmpty()) {
            val remoteVideoTrackPublication: RemoteVideoTrackPublication =
                remoteParticipant.remoteVideoTracks[0]
            if (remoteVideoTrackPublication.isTrackSubscribed) {
                removeParticipantVideo(remoteVideoTrackPublication.remoteVideoTrack!!)
            }
        }
        // Brings the local preview back to the main view once the remote video is gone.
        moveLocalVideoToPrimaryView()
    }

    private fun addRemoteParticipantVideo(remoteVideoTrack: VideoTrack) {
        // The local track is moved off the main view first so the two never render there together;
        // remote video is not mirrored.
        moveLocalVideoToThumbnailView()
        primaryVideoView.setMirror(false)
        remoteVideoTrack.addRenderer(primaryVideoView)
    }

    private fun moveLocalVideoToThumbnailView() {
        // Does nothing when the thumbnail is already visible, so a second remote track arriving
        // does not move the local track twice.
        if (thumbnailVideoView.visibility == View.GONE) {
            thumbnailVideoView.visibility = View.VISIBLE
            cvThumbnail.visibility = View.VISIBLE
            localVideoTrack!!.removeRenderer(primaryVideoView)
            localVideoTrack!!.addRenderer(thumbnailVideoView)
            localVideoView = thumbnailVideoView
            // Mirroring follows the current camera: front gives a mirrored preview, back does not.
            thumbnailVideoView.setMirror(
                cameraCapturerCompat!!.cameraSource ===
                        CameraSource.FRONT_CAMERA
            )
        }
    }

    private fun moveLocalVideoToPrimaryView() {
        // Does nothing unless the thumbnail is showing; with no local track only the bookkeeping
        // and mirror change.
        if (thumbnailVideoView.visibility == View.VISIBLE) {
            thumbnailVideoView.visibility = View.GONE
            cvThumbnail.visibility = View.GONE
            if (localVideoTrack != null) {
                localVideoTrack?.removeRenderer(thumbnailVideoView)
                localVideoTrack!!.addRenderer(primaryVideoView)
            }
            localVideoView = primaryVideoView
            primaryVideoView.setMirror(
                cameraCapturerCompat!!.cameraSource ===
                        CameraSource.FRONT_CAMERA
            )
        }
    }

    private fun removeParticipantVideo(videoTrack: VideoTrack) {
        // Detaches only the remote track from the main view; layout changes are left to
        // moveLocalVideoToPrimaryView.
        videoTrack.removeRenderer(primaryVideoView)
    }

    /**
     * Only video subscription events are acted on; audio, data and publish events are ignored.
     */
    private fun remoteParticipantListener(): RemoteParticipant.Listener {
        return object : RemoteParticipant.Listener {
            override fun onAudioTrackPublished(
                remoteParticipant: RemoteParticipant,
                remoteAudioTrackPublication: RemoteAudioTrackPublication
            ) {

            }

            override fun onAudioTrackSubscribed(
                remoteParticipant: RemoteParticipant,
                remoteAudioTrackPublication: RemoteAudioTrackPublication,
                remoteAudioTrack: RemoteAudioTrack
            ) {

            }

            override fun onAudioTrackSubscriptionFailed(
                remoteParticipant: RemoteParticipant,
                remoteAudioTrackPublication: RemoteAudioTrackPublication,
                twilioException: TwilioException
            ) {

            }

            override fun onAudioTrackUnpublished(
                remoteParticipant: RemoteParticipant,
                remoteAudioTrackPublication: RemoteAudioTrackPublication
            ) {

            }

            override fun onAudioTrackUnsubscribed(
                remoteParticipant: RemoteParticipant,
                remoteAudioTrackPublication: RemoteAudioTrackPublication,
                remoteAudioTrack: RemoteAudioTrack
            ) {

            }

            override fun onDataTrackPublished(
                remoteParticipant: RemoteParticipant,
                remoteDataTrackPublication: RemoteDataTrackPublication
            ) {

            }

            override fun onDataTrackSubscribed(
                remoteParticipant: RemoteParticipant,
                remoteDataTrackPublication: RemoteDataTrackPublication,
                remoteDataTrack: RemoteDataTrack
            ) {

            }

            override fun onDataTrackSubscriptionFailed(
                remoteParticipant: RemoteParticipant,
                remoteDataTrackPublication: RemoteDataTrackPublication,
                twilioException: TwilioException
            ) {

            }

            override fun onDataTrackUnpublished(
                remoteParticipant: RemoteParticipant,
                remoteDataTrackPublication: RemoteDataTrackPublication
            ) {

            }

            override fun onDataTrackUnsubscribed(
                remoteParticipant: RemoteParticipant,
                remoteDataTrackPublication: RemoteDataTrackPublication,
                remoteDataTrack: RemoteDataTrack
            ) {

            }

            override fun onVideoTrackPublished(
                remoteParticipant: RemoteParticipant,
                remoteVideoTrackPublication: RemoteVideoTrackPublication
            ) {

            }

            override fun onVideoTrackSubscribed(
                remoteParticipant: RemoteParticipant,
                remoteVideoTrackPublication: RemoteVideoTrackPublication,
                remoteVideoTrack: RemoteVideoTrack
            ) {
                // A track subscribed after joining is shown the same way as one already subscribed
                // at join time.
                addRemoteParticipantVideo(remoteVideoTrack)
            }

            override fun onVideoTrackSubscriptionFailed(
                remoteParticipant: RemoteParticipant,
                remoteVideoTrackPublication: RemoteVideoTrackPublication,
                twilioException: TwilioException
            ) {
                Toast.makeText(
                        this@TwilioCallStartActivity,
                        "Failed to subscribe video track",
                        Toast.LENGTH_SHORT
                    )
                        .show()
            }

            override fun onVideoTrackDisabled(
                remoteParticipant: RemoteParticipant,
                remoteVideoTrackPublication: RemoteVideoTrackPublication
            ) {

            }

            override fun onVideoTrackEnabled(
                remoteParticipant: RemoteParticipant,
                remoteVideoTrackPublication: RemoteVideoTrackPublication
            ) {

            }

            override fun onVideoTrackUnsubscribed(
                remoteParticipant: RemoteParticipant,
                remoteVideoTrackPublication: RemoteVideoTrackPublication,
                remoteVideoTrack: RemoteVideoTrack
            ) {
                // The local preview stays in the thumbnail until the participant itself leaves.
                removeParticipantVideo(remoteVideoTrack)
            }

            override fun onVideoTrackUnpublished(
                remoteParticipant: RemoteParticipant,
                remoteVideoTrackPublication: RemoteVideoTrackPublication
            ) { // Don't need to implement this method
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Hang-up during a call reports "completed"; callDecline runs before disconnect
            // because getVetID reads the room's remote participants. Without a connection the
            // button does nothing.
            R.id.ivDecline -> {
                if (isWiFiConnected(this)) {
                    callDecline("completed")
                    this.room?.disconnect()
                    // finish waits 1200 ms, leaving the enqueued callAction request that long
                    // while the activity is alive.
                    Handler(Looper.getMainLooper()).postDelayed({
                        finish()
                    }, 1200)
                }

            }
            R.id.ivRotateCamera -> {
                if (cameraCapturerCompat != null) {
                    // The source is read before switching, so the test is against the old camera:
                    // switching from BACK_CAMERA lands on the front one and turns mirroring on.
                    val position = cameraCapturerCompat!!.cameraSource
                    cameraCapturerCompat!!.switchCamera()
                    if (thumbnailVideoView.visibility == View.VISIBLE) {
                        thumbnailVideoView.setMirror(position === CameraSource.BACK_CAMERA)
                    } else {
                        primaryVideoView.setMirror(position === CameraSource.BACK_CAMERA)
                    }
                }
            }
            R.id.ivMute -> {
                localAudioTrack?.let {
                    // Toggles from the track's current state; the icon shows mute_inactive while
                    // audio is on and mute_active while muted.
                    val enable = !it.isEnabled
                    localAudioTrack!!.enable(enable)
                    val icon = if (enable) {
                        R.drawable.mute_inactive
                    } else {
                        R.drawable.mute_active
                    }
                    ivMute.setImageDrawable(
                        ContextCompat.getDrawable(
                            this, icon
                        )
                    )
                }
            }
            R.id.ivCamera -> {
                localVideoTrack?.let {
                    // Toggles from the track's current state; camera_off_active is shown while
                    // video is on and camera_off_inactive while it is off.
                    val enable = !it.isEnabled
                    localVideoTrack!!.enable(enable)
                    val icon = if (enable) {
                        R.drawable.camera_off_active
                    } else {
                        R.drawable.camera_off_inactive
                    }

                    ivCamera.setImageDrawable(
                        ContextCompat.getDrawable(
                            this, icon
                        )
                    )
                }
            }
            // Declining while it still rings reports "declined" with vet_id 0; the room itself is
            // left for onDestroy to disconnect.
            R.id.ivCallingDecline -> {
                if (isWiFiConnected(this)) {
                    callDecline("declined")
                    Handler(Looper.getMainLooper()).postDelayed({
                        finish()
                    }, 1200)
                }
            }
        }
    }

    override fun onDestroy() {
        // Audio routing is stopped first, which is why the flag below makes onDisconnected skip
        // deactivating it.
        audioSwitch!!.stop()
        volumeControlStream = savedVolumeControlStream
        // Clears any pending ringing timeout so it cannot fire after the activity is gone.
        ringingHandler.removeCallbacksAndMessages(null)
        TwilioHelper.count = 0
        // Disconnects only a room still connected or connecting, and marks it so the callback
        // arriving later skips its UI and audio work.
        if (room != null && room?.state != Room.State.DISCONNECTED) {
            room?.disconnect()
            disconnectedFromOnDestroy = true
        }

        // Each track is released once and the field cleared so nothing renders or publishes from
        // it afterwards.
        localAudioTrack?.let {
            it.release()
            localAudioTrack = null
        }
        localVideoTrack?.let {
            it.release()
            localVideoTrack = null
        }

        val intent = Intent("CALL_END")
        // Only "completed" yields true; a timeout leaves callStatus "notanswered", so the
        // broadcast carries false.
        intent.putExtra("CALL_COMPLETED", callStatus == "completed")
        sendBroadcast(intent)

        super.onDestroy()
    }

    /**
     * Builds a new instance on each call; configration stores it for connectToRoom.
     */
    private fun getEncodingParameters(): EncodingParameters {
        return EncodingParameters(0, 0)
    }

    private fun callDr(request: StartChatRequest) {
        // The cast throws if the PETINFO extra is missing or is not a PetWrapper.
        pet = intent.getSerializableExtra("PETINFO") as PetWrapper
        val petInfo = PetInfo()
        request.petId = pet.id
        request.apiKey = VetsChatClient.apiKey
        petInfo.name = pet.name
        petInfo.breed = pet.breed
        petInfo.species = pet.species
        petInfo.age = pet.age
        petInfo.sex = pet.sex
        petInfo.sexType = pet.sex_type
        request.petInfo = petInfo

        // Without a connection no request is sent and the activity stays open with no call placed.
        if (isWiFiConnected(this)) {
            val call = ApiUtils.getApiClient().startCall("Bearer ${VetsChatClient.token}", request)
            call.enqueue(object : RetrofitBaseCallBack<ResponseWrapper<VideoCallModel>>() {
                override fun onResponse(
                    response: ResponseWrapper<VideoCallModel>?,
                    error: Error?
                ) {
                    if (error == null) {
                        // Any earlier room is disconnected and dropped before joining the room
                        // named in the new call info.
                        callInfo = response?.data!!
                        this@TwilioCallStartActivity.room?.disconnect()
                        this@TwilioCallStartActivity.room = null
                        connectToRoom()
                        if (isWiFiConnected(this@TwilioCallStartActivity)) {
                            // The ringing timeout starts only after the connect attempt and only
                            // while the connection check passes.
                            callDelayHandler()
                        }
                    }else {
                        // A failed start shows the server error and closes the screen; callInfo
                        // stays null, so later callDecline calls send nothing.
                        Toast.makeText(this@TwilioCallStartActivity,error.message,Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }
            })
        }

    }

    private fun callDecline(status: String) {
        // callStatus is set before the null check, so the CALL_END broadcast reflects the status
        // even when no call info exists to report.
        callStatus = status
        if(callInfo == null)
            return

        val request = HashMap<String, Any>()
        request["status"] = status
        request["user_id"] = VetsChatClient.sdkUser.id
        // Only a completed call carries a vet id; "declined" and "notanswered" send 0.
        request["vet_id"] = if (status == "completed") getVetID() else 0
        request["room_sid"] = callInfo!!.sid
        request["type"] = "user"

        if (isWiFiConnected(this)) {
            val call = ApiUtils.getApiClient().callAction("Bearer ${VetsChatClient.token}", request)
            call.enqueue(object : RetrofitBaseCallBack<ResponseWrapper<VideoCallModel>>() {
                override fun onResponse(
                    response: ResponseWrapper<VideoCallModel>?,
                    error: Error?
                ) {
                    if (error != null) {
                        Toast.makeText(this@TwilioCallStartActivity,error.message,Toast.LENGTH_SHORT).show()
                    }
                    // Any response, success or error, cancels the ringing timer.
                    ringingHandler.removeCallbacksAndMessages(null)
                }
            })
        }

    }

    // The vet id is the part after "-" in the second "_"-separated part of the remote identity
    private fun getVetID(): Int {
        // For an identity such as "x_y-42", splitting on "_" gives ["x", "y-42"], then "-" gives
        // ["y", "42"], so 42 is returned; "x_y" gives 0. Only the first remote participant is
        // read, and a non-numeric piece throws NumberFormatException.
        return if(room != null && room?.remoteParticipants?.isNotEmpty()!!){
            val array = room?.remoteParticipants?.get(0)?.identity?.split("_")
            if (array?.size!! > 1) {
                val parts = array[1].split("-")
                if (parts.size > 1) parts[1].toInt() else 0
            } else 0
        }else 0
    }

     /**
      * Shared by the ringing timeout, callDecline, onParticipantConnected and onDestroy;
      * removeCallbacksAndMessages(null) clears everything posted to it.
      */
     val ringingHandler = Handler(Looper.getMainLooper())
    private fun callDelayHandler(){
        // After 59000 ms, 59 seconds with no participant joining, the call is reported
        // "notanswered" and the screen closes.
        ringingHandler.postDelayed({
            callDecline("notanswered")
            ringingHandler.removeCallbacksAndMessages(null)
            finish()
        }, 59000L)
    }


    /**
     * Must run before connectToRoom, which reads the codecs, subscription flag and encoding
     * parameters set here.
     */
    fun configration() {
        audioCodec = OpusCodec()
        videoCodec = Vp8Codec(false)

        enableAutomaticSubscription = true
        val newEncodingParameters: EncodingParameters? = getEncodingParameters()

        /*
         * Recreate the local video track if it is missing.
         */
        if (localVideoTrack == null && checkPermissionForCameraAndMicrophone()) {
            localVideoTrack = LocalVideoTrack.create(
                this, true, cameraCapturerCompat!!.videoCapturer,
                LOCAL_VIDEO_TRACK_NAME
            )
            // The recreated track is attached to whichever view showed the previous one.
            localVideoTrack!!.addRenderer(localVideoView!!)

            /*
             * If connected to a Room then share the local video track.
             */
            if (localParticipant != null) {
                localParticipant!!.publishTrack(localVideoTrack!!)

                /*
                 * Update encoding parameters if they have changed.
                 */
                if (newEncodingParameters != encodingParameters) {
                    localParticipant!!.setEncodingParameters(newEncodingParameters)
                }
            }
        }

        /*
         * Update the current encoding parameters if they have changed
         */
        encodingParameters = newEncodingParameters

        /*
         * Update reconnecting UI
         */
        if (room != null) {
            // Keeps the progress bar in step with the room: visible only while it is reconnecting.
            reconnectingProgressBar.setVisibility(if (room!!.state != Room.State.RECONNECTING) View.GONE else View.VISIBLE)
        }


    }

    /**
     * This mirrors the granted branch of onCreate once both permissions are granted; a denial only
     * tells the user, as onCreate does. callDr checks the network itself before sending the
     * request.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result, as from a cancelled request, counts as a denial.
        if (grantResults.isEmpty() || grantResults.any { it != PackageManager.PERMISSION_GRANTED }) {
            Toast.makeText(this, R.string.permissions_needed, Toast.LENGTH_LONG).show()
            return
        }
        createAudioAndVideoTracks()
        configration()
        TwilioHelper.count += 1
        callDr(StartChatRequest())
    }
}
