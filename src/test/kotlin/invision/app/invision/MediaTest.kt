/*
 * Checks media in ChatActivity end to end against the backend and Twilio chat. The owner logs in
 * through Host, joins a channel whose sid is fresh per test, and sends pictures, videos, documents
 * and voice notes through the activity's pickers and record button. A separately logged-in vet
 * client reads the channel back or posts media into it. Pick results go back through Robolectric's
 * activity shadow, rows are bound by laying the list out at a fixed large size, and downloads are
 * checked in RealmHelper's store. FinalizingRecorder replaces the recorder shadow in the
 * voice-note test so that stopping leaves a file.
 */
package invision.app.invision

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaRecorder
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.webkit.MimeTypeMap
import android.widget.ImageView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.fxn.pix.Pix
import com.twilio.chat.Channel
import com.twilio.chat.ChatClient
import com.twilio.chat.Message
import invision.app.invision.chatsdk.ChatActivity
import invision.app.invision.chatsdk.FullScreenImageActivity
import invision.app.invision.chatsdk.R
import invision.app.invision.helper.RealmHelper
import invision.app.invision.helper.TwilioHelper
import invision.app.invision.interfaces.ClickInterface
import invision.app.invision.model.MediaModel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID

/** Robolectric's recorder writes no file; this one writes the note when stop() finalizes it, as a device does. */
@Implements(MediaRecorder::class)
class FinalizingRecorder : ShadowMediaRecorder() {
    @Implementation
    override fun stop() {
        super.stop()
        // These two bytes are what the voice-note test expects to download back from the sent
        // note.
        File(outputPath).writeBytes(byteArrayOf(4, 5))
    }
}

@RunWith(RobolectricTestRunner::class)
class MediaTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The three permissions the mic button asks for; the tests pass results arrays of the same
     * length and order.
     */
    private val perms = arrayOf(WRITE_EXTERNAL_STORAGE, RECORD_AUDIO, READ_EXTERNAL_STORAGE)
    /**
     * JUnit makes a new instance per test, so each test gets its own channel sid, CH plus 32 hex
     * digits, with no earlier messages.
     */
    private val sid = "CH" + UUID.randomUUID().toString().replace("-", "")
    /**
     * Touching Backend.server first starts the backend and sets vets.api.url before the vet's
     * login request is made.
     */
    private val vet: ChatClient by lazy { Backend.server; vetClient() }
    /**
     * Set by chat() and kept so that a test can destroy the screen while row downloads are still
     * running.
     */
    private lateinit var screen: ActivityController<ChatActivity>

    private fun chat(granted: Boolean = true): ChatActivity {
        Host().login()
        var ready = false
        // setTwilioChannel reports readiness through onItemClick; the activity is built only after
        // that, with the channel already set.
        TwilioHelper.getInstance()!!.setTwilioChannel(sid, object : ClickInterface {
            override fun onItemClick(position: Int, data: Any?) { ready = true }
        })
        waitUntil { ready }
        // With granted false the permissions stay denied, which the mic test relies on to see the
        // request.
        if (granted) shadowOf(app).grantPermissions(*perms)
        // FileProvider caches its roots statically, but every test has a new external files dir
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        screen = Robolectric.buildActivity(ChatActivity::class.java).setup()
        return screen.get().also { idle() }
    }

    /**
     * Creates a real file in the app's external files dir; by default its content is the bytes of
     * its own name.
     */
    private fun file(name: String, bytes: ByteArray = name.toByteArray()) =
        File(app.getExternalFilesDir(null), name).apply { writeBytes(bytes) }

    private fun channel(): Channel = vet.channel(sid)

    /**
     * Reads through the vet's client, so a message counts as sent only once the server holds it;
     * at most the 50 newest.
     */
    private fun sent(): List<Message> = await { channel().messages.getLastMessages(50, it) }

    private fun postAll(): List<ByteArray> {
        // A real encoded 4×4 PNG, unlike the other three posts, which are single arbitrary bytes.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val posts = listOf(Triple("p.png", "image/png", png), Triple("v.mp4", "video/mp4", byteArrayOf(1)),
            Triple("a.mp3", "audio/mpeg", byteArrayOf(2)), Triple("r.pdf", "application/pdf", byteArrayOf(3)))
        val channel = channel()
        // Sent without a listener, so nothing here waits for confirmation; the returned arrays
        // follow posting order: image, video, audio, document.
        for ((name, type, bytes) in posts)
            channel.messages.sendMessage(Message.options().withMediaFileName(name).withMedia(bytes.inputStream(), type), null)
        return posts.map { it.third }
    }

    /**
     * RecyclerView binds only rows that fit, so an exact 1080×20000 pass binds every row, and
     * binding is what starts media downloads.
     */
    private fun lay(a: ChatActivity): RecyclerView = a.findViewById<RecyclerView>(R.id.rvChat).apply {
        measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(20000, EXACTLY)); layout(0, 0, 1080, 20000)
    }

    /**
     * Dialog item 0 is the gallery picker and item 1 the document chooser, as the request codes
     * 100 and 101 in the tests show.
     */
    private fun choose(a: ChatActivity, item: Int): ShadowActivity.IntentForResult {
        a.findViewById<View>(R.id.ivImageUpload).performClick()
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(item)
        return shadowOf(a).nextStartedActivityForResult
    }

    private fun result(a: ChatActivity, request: ShadowActivity.IntentForResult, data: Intent) {
        // Delivers RESULT_OK for the very intent that was started, so the activity receives the
        // request code it used.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, data)
    }

    /**
     * Pix hands back picked files as a list of absolute paths under IMAGE_RESULTS.
     */
    private fun picked(path: File) = Intent().putStringArrayListExtra(Pix.IMAGE_RESULTS, arrayListOf(path.absolutePath))

    /**
     * Downloads the media into memory, pumping the looper until the success listener fires.
     */
    private fun Message.Media.bytes(): ByteArray = ByteArrayOutputStream().also { out ->
        var done = false
        download(out, object : com.twilio.chat.StatusListener() { override fun onSuccess() { done = true } }, null)
        waitUntil { done }
    }.toByteArray()

    @Test
    fun picksAndSendsImageThenVideoWithPendingRow() {
        val a = chat()
        val request = choose(a, 0)
        assertEquals(Pix::class.java.name, request.intent.component!!.className)
        assertEquals(100, request.requestCode)
        val picker = Robolectric.buildActivity(Pix::class.java, request.intent).setup().get()
        assertEquals(View.VISIBLE, picker.findViewById<View>(R.id.pixEmpty).visibility) // no media on this device
        result(a, request, picked(file("pic.png", byteArrayOf(1, 2, 3))))
        // single() also proves exactly one message reached the channel; a .png pick goes out named
        // digits plus .jpg, with its bytes unchanged.
        val image = sent().single().media
        assertTrue(image.fileName, image.fileName.matches(Regex("\\d+\\.jpg")))
        assertEquals("image/", image.type)
        assertArrayEquals(byteArrayOf(1, 2, 3), image.bytes())

        result(a, choose(a, 0), picked(file("clip.mp4", byteArrayOf(7, 8))))
        val rv = a.findViewById<RecyclerView>(R.id.rvChat)
        // Straight after the pick, before the looper is pumped, the adapter already holds two
        // rows, with view type 5 at position 0.
        assertEquals(2, rv.adapter!!.itemCount)
        assertEquals(5, rv.adapter!!.getItemViewType(0))
        lay(a); idle()
        val video = sent().last().media
        assertTrue(video.fileName.matches(Regex("\\d+\\.mp4")))
        assertEquals("video/", video.type)
        assertArrayEquals(byteArrayOf(7, 8), video.bytes())
        // Still two rows after the upload, so the sent video did not add a row beside the pending
        // one.
        assertEquals(2, rv.adapter!!.itemCount)
    }

    @Test
    fun sendsDocumentFromChooserAndRejectsUnknownType() {
        val a = chat()
        val request = choose(a, 1)
        assertEquals(101, request.requestCode)
        assertEquals(Intent.ACTION_CHOOSER, request.intent.action)
        val pick = request.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("*/*" to listOf("application/pdf", "application/x-excel", "text/*"),
            pick.type to pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        result(a, request, Intent().setData(Uri.fromFile(file("report.pdf"))))
        val doc = sent().single().media
        assertTrue(doc.fileName.matches(Regex("\\d+\\.pdf")))
        assertEquals("file/", doc.type)
        // A content URI that no provider answers is refused with a toast, and the channel still
        // holds only one message.
        result(a, choose(a, 1), Intent().setData(Uri.parse("content://nobody/doc/1")))
        assertEquals("UnSupported Format", toast())
        assertEquals(1, sent().size)
    }

    @Test
    @Config(shadows = [FinalizingRecorder::class])
    fun micAsksPermissionsThenHeldRecordSendsVoiceNote() {
        val a = chat(granted = false)
        a.findViewById<View>(R.id.micIcon).performClick()
        // Without the permissions, tapping the mic asks for all three in one request with code
        // 1992.
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(1992, asked.requestCode)
        assertEquals(perms.toSet(), asked.requestedPermissions.toSet())
        val button = a.findViewById<View>(R.id.record_button)
        // Only the event times carry the hold length: the up event is stamped ms after the down,
        // with no real waiting.
        fun press(ms: Long) {
            val t = SystemClock.uptimeMillis()
            button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
            button.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, 0f, 0f, 0))
            idle()
        }
        a.onRequestPermissionsResult(1992, perms, IntArray(3) { -1 }) // denied: the button records nothing
        press(1500)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.micIcon).visibility)
        // Granting in the shadow makes permission checks pass, and the callback with zeros,
        // PERMISSION_GRANTED, lets the activity react.
        shadowOf(app).grantPermissions(*perms)
        a.onRequestPermissionsResult(1992, perms, IntArray(3))
        // A 500 ms hold sends nothing, while the 1500 ms hold sends one 3gp note carrying
        // FinalizingRecorder's bytes, after which the text field is visible again.
        press(500)
        assertEquals(0, sent().size)
        press(1500)
        val note = sent().single().media
        assertTrue(note.fileName.matches(Regex("\\d+\\.3gp")))
        assertEquals("audio/", note.type)
        assertArrayEquals(byteArrayOf(4, 5), note.bytes())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.etMessage).visibility)
    }

    @Test
    fun vetMediaRowsDownloadCacheAndOpen() {
        // The vet posts before the owner opens the screen, so the four media arrive as channel
        // history.
        val bytes = postAll()
        val a = chat()
        val rv = lay(a); idle()
        val media = sent().map { it.media }
        // The store keeps the image's bytes in imageFile, and the other three as files at path.
        val store = media.map { RealmHelper.instance.getStoreMedia(it.sid)!! }
        assertArrayEquals(bytes[0], store[0].imageFile)
        for (i in 1..3) assertArrayEquals(bytes[i], File(store[i].path!!).readBytes())
        // Position 3 holds the first post, the image; its click opens FullScreenImageActivity with
        // that media's sid and type image.
        rv.findViewHolderForAdapterPosition(3)!!.itemView.findViewById<View>(R.id.ivImage).performClick()
        val full = shadowOf(a).nextStartedActivity
        assertEquals(FullScreenImageActivity::class.java.name, full.component!!.className)
        assertEquals(media[0].sid, full.getStringExtra("media_id"))
        assertEquals("image", full.getStringExtra("media_type"))
        val shown = Robolectric.buildActivity(FullScreenImageActivity::class.java, full).setup().get()
            .findViewById<ImageView>(R.id.myZoomImageView)
        assertEquals(View.VISIBLE, shown.visibility)
        // The full-screen image appears after setup, so the looper is pumped until the view has a
        // drawable.
        waitUntil { shown.drawable != null }
        // The row at position 0 is laid out again, and its thumbnail opens ACTION_VIEW on a
        // content URI under the app's FileProvider authority, not a file path.
        lay(a).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.thumbnailView).performClick()
        val view = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("content", view.data!!.scheme)
        assertEquals("invision.app.invision.chatsdk.provider", view.data!!.authority)
    }

    @Test
    fun mediaArrivingAfterTheScreenClosedIsDownloadedAgain() {
        val a = chat()
        postAll()
        // Stepping one task at a time stops as soon as the four rows exist, where idle() would
        // drain the whole queue.
        while (a.findViewById<RecyclerView>(R.id.rvChat).adapter!!.itemCount < 4) shadowOf(Looper.getMainLooper()).runOneTask()
        lay(a) // the rows start their downloads, which finish only once the screen is gone
        screen.destroy()
        idle()
        val media = sent().let { listOf(it[1].media, it[3].media) } // v.mp4 and r.pdf
        // Downloads that finish after destroy leave no store entry for the video and the document.
        assertEquals(listOf(null, null), media.map { RealmHelper.instance.getStoreMedia(it.sid) })
        // Reopening the chat and binding again downloads them a second time, now to files on disk.
        lay(chat()); idle()
        assertTrue(media.all { File(RealmHelper.instance.getStoreMedia(it.sid)!!.path!!).isFile })
    }

    @Test
    fun attachmentTypeFollowsExtensionAndUriScheme() {
        val a = chat()
        // callOnActivityResult skips the pick dialog and feeds codes 100 and 101 straight to the
        // activity.
        val result = { code: Int, data: Intent -> shadowOf(a).callOnActivityResult(code, Activity.RESULT_OK, data) }
        // Extensions match regardless of case, and jpg, jpeg, gif, png and bmp all go out named
        // digits.jpg.
        for (n in listOf("a.JPG", "b.jpeg", "c.Gif", "d.png", "e.BMP")) result(100, picked(file(n)))
        // Robolectric's MimeTypeMap starts without mappings, so pdf is added for the content URI
        // below.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf")
        val uri = FileProvider.getUriForFile(a, "invision.app.invision.chatsdk.provider", file("r.pdf"))
        // With a stream registered, this provider URI can be read, unlike the unanswered one in
        // the document test, and it goes out as file/ digits.pdf.
        shadowOf(a.contentResolver).registerInputStream(uri, byteArrayOf(6).inputStream())
        result(101, Intent().setData(uri))
        val names = sent().map { "${it.media.type} ${it.media.fileName}" }
        assertTrue(names.toString(), names.take(5).all { it.matches(Regex("image/ \\d+\\.jpg")) })
        assertTrue(names[5], names[5].matches(Regex("file/ \\d+\\.pdf")))
        // The 3gp pick is outside the names checked above; it adds a seventh row, and position 0
        // again has view type 5.
        result(100, picked(file("f.3gp")))
        val rows = a.findViewById<RecyclerView>(R.id.rvChat).adapter!!
        assertEquals(7, rows.itemCount)
        assertEquals(5, rows.getItemViewType(0))
    }

    @Test
    fun secondBindUsesTheCacheWithoutDownloading() {
        postAll()
        val a = chat()
        val rv = lay(a); idle()
        val media = sent().map { it.media }
        // After the first bind, every store entry is overwritten with a marker.
        for (m in media) RealmHelper.instance.storeMedia(MediaModel().apply { id = m.sid; imageFile = byteArrayOf(9); path = "/cached" })
        // The markers survive a rebind, so bound rows read the store and neither download nor
        // rewrite it.
        rv.adapter!!.notifyDataSetChanged()
        lay(a); idle()
        for (m in media) RealmHelper.instance.getStoreMedia(m.sid)!!.let {
            assertArrayEquals(byteArrayOf(9), it.imageFile)
            assertEquals("/cached", it.path)
        }
    }
}
