package invision.app.invision.helper

import android.content.Context
import com.twilio.video.CameraCapturer
import com.twilio.video.VideoCapturer

/**
 * Wraps one CameraCapturer: the capturer for the local track, its current source, and switching.
 */
class CameraCapturerCompat(context: Context, cameraSource: CameraCapturer.CameraSource) {
    private val camera = CameraCapturer(context, cameraSource)

    val videoCapturer: VideoCapturer
        get() = camera

    val cameraSource: CameraCapturer.CameraSource
        get() = camera.cameraSource

    fun switchCamera() {
        camera.switchCamera()
    }
}
