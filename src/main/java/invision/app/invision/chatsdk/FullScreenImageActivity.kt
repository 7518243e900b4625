/*
 * Shows one stored media item chosen by the intent. The media_id extra is looked up through
 * RealmHelper, and the media_type extra picks how the item is shown. An image is loaded with Glide
 * into the zoom view, a video plays in an ExoPlayer attached to the video view, and a file is
 * handed to another app through a FileProvider URI. The player is created in prepareVideo and
 * released in onDestroy, and the back image closes the activity.
 */
package invision.app.invision.chatsdk

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer

import invision.app.invision.helper.RealmHelper

import kotlinx.android.synthetic.main.activity_full_screen_image.*

import java.io.File

class FullScreenImageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        setContentView(R.layout.activity_full_screen_image)

        val mediaType = intent.getStringExtra("media_type")
        // The media_id extra must be present, since !! throws without it. The stored record may
        // still be null, which the later ?. calls allow.
        val store = RealmHelper.instance.getStoreMedia(intent.getStringExtra("media_id")!!)
        if (mediaType == "image") {
            myZoomImageView.visibility = View.VISIBLE
            Glide.with(this@FullScreenImageActivity)
                .load(store?.imageFile).into(myZoomImageView)
        } else if (mediaType == "video") {
            video_view.visibility = View.VISIBLE
            if (store?.path != null) {
                prepareVideo(store?.path)
            }
        } else if (mediaType == "file") {
            if (store?.path != null) {
                val pdfIntent = Intent(Intent.ACTION_VIEW)

                val filePath = File(store?.path!!)
                // The authority is the package name plus .provider, which has to match a provider
                // declared for this app. The grant flags let the receiving app read and write the
                // file through this URI.
                pdfIntent.data = FileProvider.getUriForFile(
                        this,
                        this.applicationContext.getPackageName() + ".provider",
                        filePath

                );
                pdfIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                pdfIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                startActivity(pdfIntent)

            }
        }
        backImage.setOnClickListener {
            finish()
        }
    }


    override fun onDestroy() {
        // A player is set only for video, so for the other types these calls do nothing.
        video_view.player?.stop()
        video_view.player?.release()
        super.onDestroy()
    }

    private fun prepareVideo(path: String?) {
        val player = SimpleExoPlayer.Builder(this).build()
        video_view.player = player
        val mediaItem = MediaItem.fromUri(path!!)
        video_view.player?.setMediaItem(mediaItem)
        video_view.player?.prepare()

    }
}
