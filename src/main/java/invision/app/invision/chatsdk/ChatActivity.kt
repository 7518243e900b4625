/*
 * Runs a chat screen that shows Twilio chat messages in a reversed RecyclerView and sends text,
 * images, videos, documents and recorded voice notes through TwilioHelper. onCreate first themes
 * the views from a Configuration passed in the intent, then wires listeners, and last attaches the
 * adapter and requests the first page of history. Results come back asynchronously through
 * onItemClick, the ClickInterface callback, with a numeric code that says which event happened.
 * Attachments return through onActivityResult using request code 100 for the media picker and 101
 * for the document chooser. onResume and onStop set and clear VetsChatClient's open flag, and the
 * loader shown on each send is hidden when code 1 (a new message) arrives.
 */
package invision.app.invision.chatsdk

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.devlomi.record_view.OnRecordListener
import com.devlomi.record_view.RecordButton
import com.devlomi.record_view.RecordView
import com.fxn.pix.Options
import com.fxn.pix.Pix
import com.twilio.chat.Message

import invision.app.invision.adapter.ChatAdapter
import invision.app.invision.helper.Configuration
import invision.app.invision.helper.ConnectionHelper
import invision.app.invision.helper.TwilioHelper
import invision.app.invision.helper.VetsChatClient
import invision.app.invision.interfaces.ClickInterface

import kotlinx.android.synthetic.main.activity_chat.*

import java.io.File
import java.net.URISyntaxException
import java.util.ArrayList

class ChatActivity : AppCompatActivity(), View.OnClickListener, ClickInterface {
    /**
     * Created eagerly so setAdapter can hand it the configuration before attaching it to the list.
     */
    var chatAdapter: ChatAdapter = ChatAdapter()
    /**
     * Assigned in pageFormation, which onCreate runs before setAdapter reads it; reversing that
     * order would throw an uninitialized-property exception.
     */
    lateinit var configuration: Configuration
    var isLoading: Boolean = false
    /**
     * Created in setAdapter; the delayed focus callback, the scroll listener and onItemClick all
     * run after onCreate has created it.
     */
    private lateinit var rvManager: LinearLayoutManager
    private var primaryColor = 0
    /**
     * Null whenever no recording is active; mediaRecorderReady creates it and stopRecording
     * releases it and sets it back to null.
     */
    var mediaRecorder: MediaRecorder? = null
    /**
     * Set by startRecording to one fixed file name, so each voice note overwrites the previous
     * one; onFinish reads the file from this path.
     */
    var audioSavePathInDevice: String? = null

    /**
     * The order matters: pageFormation sets configuration, and setAdapter then passes it to
     * chatAdapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        pageFormation()
        setListener()
        setAdapter()
    }

    /**
     * When all three permissions are already held, the mic icon is hidden and the record view is
     * armed directly; otherwise the icon stays visible so a tap can request them.
     */
    override fun onResume() {
        super.onResume()
        VetsChatClient.isChatActivityOpen = true
        if (checkPermission()) {
            findViewById<ImageView>(R.id.micIcon).visibility = View.GONE
            setRecordingListener()
        } else {
            findViewById<ImageView>(R.id.micIcon).visibility = View.VISIBLE
        }

    }

    /**
     * With reverseLayout, adapter position 0 is drawn at the bottom, so scrollToPosition(0) here
     * and in onItemClick brings the latest message into view.
     */
    private fun setAdapter() {
        chatAdapter.setConfigration(configuration)
        rvManager = LinearLayoutManager(this)
        rvChat.layoutManager = rvManager
        rvChat.adapter = chatAdapter
        rvManager.reverseLayout = true
        rvManager.stackFromEnd = true
        rvManager.scrollToPosition(0)
        // Requests history starting at index 0 with this activity as the callback; the result
        // arrives as code 0 in onItemClick.
        TwilioHelper.getInstance()?.getTwilioMessage(0, this)
        setPagination()
    }


    /**
     * Request code 100 must match the first branch of onActivityResult, and a count of 1 means
     * only the first returned path is read.
     */
    private fun openImagePicker() {
        val pixoption = Options.init()
            .setRequestCode(100)
            .setCount(1)
            .setFrontfacing(false)
            .setSpanCount(4)
            .setExcludeVideos(false)
            .setVideoDurationLimitinSeconds(30)
            .setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)

        Pix.start(this, pixoption)
    }


    /**
     * Sorts picker results by request code: 100 brings a media path from the image picker, and 101
     * brings a content or file Uri from the document chooser.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if ((resultCode == Activity.RESULT_OK && requestCode == 100)) {
            val intentData = data?.getStringArrayListExtra(Pix.IMAGE_RESULTS)
            var fileuri = Uri.fromFile(File(intentData?.get(0)))
            // The extension is the text after the last dot; for example, "/x/IMG_1.PNG" gives
            // "PNG", which matches "png" ignoring case and takes the image branch.
            val splitData = intentData!![0].split(".")
            val ext = splitData[splitData.size - 1]
            if (ext.contains("jpg", true) || ext.contains(
                    "jpeg",
                    true
                ) || ext.contains("gif", true) || ext.contains("png", true) || ext.contains(
                    "bmp",
                    true
                )
            ) {
                // The upload is named with the current time in milliseconds plus ".jpg", whatever
                // the actual image extension is, and is streamed from the file Uri.
                TwilioHelper.getInstance()?.sendTwilioMessage(
                    System.currentTimeMillis().toString() + ".jpg",
                    contentResolver.openInputStream(fileuri),
                    TwilioHelper.IMAGE_TYPE,
                    null
                )
                showLoader()
            } else {
                // Anything that is not a listed image type counts as video and is handed to
                // chatAdapter along with the layout manager; no loader is shown on this path.
                chatAdapter.uploadVideo(intentData[0], rvManager)
            }
        } else if ((resultCode == Activity.RESULT_OK && requestCode == 101)) {
            val fileUri = data?.data!!
            // The file extension, for example "pdf", names the upload like "1700000000000.pdf"; a
            // null result sends nothing.
            val extension = getFileExtension(this, fileUri)
            if (extension == null) {
                Toast.makeText(this, "UnSupported Format", Toast.LENGTH_LONG).show()
            } else {
                // The resolved path is only logged; the upload reads from the Uri through the
                // content resolver.
                val path = getPath(this, fileUri)
                TwilioHelper.getInstance()?.sendTwilioMessage(
                    System.currentTimeMillis().toString() + "." + extension,
                    contentResolver.openInputStream(fileUri),
                    TwilioHelper.FILE_TYPE,
                    null
                )
                showLoader()
                Log.d("FilePicker", "File Uri: $fileUri")
                Log.d("FilePicker", "File Path: $path")
                Log.d("FilePicker", "File Uri Path: ${fileUri.path}")
            }
        }
    }

    private fun setListener() {
        ivImageUpload.setOnClickListener(this)
        ivSend.setOnClickListener(this)
        backImage.setOnClickListener(this)
        etMessage.onFocusChangeListener = (object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                // Wait for the keyboard to settle before jumping back to the newest message
                Handler(Looper.getMainLooper()).postDelayed({
                    rvManager.scrollToPosition(0)
                }, 1000)
            }
        })

        // A tap on the mic goes through askPermission, which either arms the recorder or asks for
        // the permissions.
        micIcon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View) {
                askPermission()
            }

        })

        // Every text change, including the setText("") after a send, calls typing() on
        // TwilioHelper.
        etMessage.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                TwilioHelper.getInstance()?.typing()
            }

            override fun afterTextChanged(s: Editable?) {
            }

        })
    }

    /**
     * Requires the same three permissions as checkPermission; if any one is missing, all three are
     * requested together.
     */
    private fun askPermission() {
        if (ActivityCompat.checkSelfPermission(this@ChatActivity, Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                this@ChatActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                this@ChatActivity, Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        )
            setRecordingListener()
        else
            requestPermission()
    }

    /**
     * Binds the record button to the record view and hides the message field for as long as a
     * recording runs; every outcome brings the field back.
     */
    private fun setRecordingListener() {
        findViewById<ImageView>(R.id.micIcon).visibility = View.GONE
        findViewById<RecordButton>(R.id.record_button).setRecordView(findViewById(R.id.record_view))
        findViewById<RecordView>(R.id.record_view).setOnRecordListener(object : OnRecordListener {
            override fun onStart() {
                startRecording()
                findViewById<EditText>(R.id.etMessage).visibility = View.GONE
            }

            override fun onCancel() {
                stopRecording()
                findViewById<EditText>(R.id.etMessage).visibility = View.VISIBLE
            }

            override fun onFinish(recordTime: Long) {
                // The recorder is released before the saved file is opened for upload.
                stopRecording()
                findViewById<EditText>(R.id.etMessage).visibility = View.VISIBLE
                showLoader()
                TwilioHelper.getInstance()?.sendTwilioMessage(
                    System.currentTimeMillis().toString() + ".3gp",
                    contentResolver.openInputStream(Uri.fromFile(File(audioSavePathInDevice))),
                    TwilioHelper.AUDIO_TYPE,
                    null
                )
            }

            override fun onLessThanSecond() {
                stopRecording()
                findViewById<EditText>(R.id.etMessage).visibility = View.VISIBLE
            }

        })
    }

    /**
     * Request code 1992 is the value onRequestPermissionsResult matches.
     */
    private fun requestPermission() {
        ActivityCompat.requestPermissions(
            this, arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission
                    .RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE
            ), 1992
        )
    }

    /**
     * On 1992 the recorder is armed only when the permissions were granted; after a denial the mic
     * icon stays for another try.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        when (requestCode) {
            1992 -> {
                if (checkPermission()) setRecordingListener()
            }
            else -> {}

        }
    }

    /**
     * The attachment button opens the chooser only when the permissions are held. The send button
     * works only when isWiFiConnected returns true and the trimmed text is not empty.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivImageUpload -> {
                if (checkPermission())
                    showListDialog()
                else
                    askPermission()
            }
            R.id.ivSend -> {
                if (ConnectionHelper.isWiFiConnected(this)) {
                    val etMessageStr: String = etMessage.text.toString().trim()
                    if (!etMessageStr.equals("")) {
                        // The loader stays visible until onItemClick receives code 1.
                        showLoader()
                        TwilioHelper.getInstance()!!.sendTwilioMessage(etMessageStr)
                        etMessage.setText("")
                    }
                }
            }
            R.id.backImage -> {
                onBackPressed()
            }
        }
    }

    /**
     * When the intent has any extras, "config" is read from it as a Configuration; otherwise a
     * default Configuration is used. Its primary color tints the status bar and all buttons.
     */
    private fun pageFormation() {
        if (intent.extras != null) {
            configuration = getIntent().getSerializableExtra("config") as Configuration
        } else {
            configuration = Configuration()
        }
        primaryColor = configuration.getPrimaryColor()
        window.statusBarColor = primaryColor
        backImage.imageTintList = ColorStateList.valueOf(primaryColor)
        ivSend?.imageTintList = ColorStateList.valueOf(configuration.getPrimaryColor())
        ivImageUpload?.imageTintList = ColorStateList.valueOf(configuration.getPrimaryColor())
        record_button?.imageTintList = ColorStateList.valueOf(configuration.getPrimaryColor())
        ivSend.setImageDrawable(ContextCompat.getDrawable(this, configuration.getSendButton()))
        ivImageUpload.setImageDrawable(
            ContextCompat.getDrawable(
                this,
                configuration.getAttachmentButton()
            )
        )
    }

    /**
     * Fetches older pages when the user scrolls toward the far end of the reversed list.
     */
    fun setPagination() {
        rvChat.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // dy of 0 also passes, so a layout pass that reports no movement can trigger the
                // same check; isLoading keeps it from asking again while an older page is on its way.
                if (dy <= 0) {
                    var visibleItemCount: Int = rvManager.childCount
                    var totalItemCount: Int = rvManager.itemCount
                    var pastVisibleItems: Int = rvManager.findFirstVisibleItemPosition()

                    // Reached the oldest loaded message: fetch the previous page
                    if (!isLoading && visibleItemCount + pastVisibleItems >= totalItemCount) {
                        // A request goes out only when the adapter's lastIndex is above 0, and
                        // lastIndex is passed as the starting index.
                        if (chatAdapter.getLastIndex() > 0) {
                            isLoading = true
                            TwilioHelper.getInstance()!!.getTwilioMessage(
                                chatAdapter.getLastIndex(),
                                this@ChatActivity
                            )
                        }
                    }
                }
            }
        })
    }

    // 0: loaded history, 1: new message, 2: updated list, 4: typing started, 5: typing ended
    override fun onItemClick(position: Int, data: Any?) {

        when (position) {
            0 -> {
                // Code 0 replaces the whole list. Only element 0 (if any) is checked for the end text, and
                // a match hides the input bar rlBottom.
                var savedMessages = data as ArrayList<Message?>

                if (savedMessages.getOrNull(0)?.messageBody != null && savedMessages.getOrNull(0)?.messageBody.equals("Chat has been ended")) {
                    rlBottom.visibility = View.GONE
                }
                // The list is passed along with myId from TwilioHelper, after which the view
                // scrolls to position 0 and readMessages is called.
                chatAdapter.setList(savedMessages, TwilioHelper.getInstance()!!.getMyId())
                rvManager.scrollToPosition(0)
                TwilioHelper.getInstance()?.readMessages()
            }
            1 -> {
                // Code 1 first hides the loader shown by a send, then applies the same end-text
                // check before adding the message at the bottom.
                hideLoader()
                var message = data as Message
                if (message.messageBody != null && message.messageBody.equals("Chat has been ended")) {
                    rlBottom.visibility = View.GONE
                }
                chatAdapter.addMessage(message)
                rvManager.scrollToPosition(0)
            }
            2 -> {
                chatAdapter.updateList(data as ArrayList<Message?>)
                isLoading = false
            }
            4 -> {
                tvTyping.visibility = View.VISIBLE
            }
            5 -> {
                tvTyping.visibility = View.GONE
            }
            else -> {
            }
        }
    }

    /**
     * Checks the permissions again before anything is recorded.
     */
    fun startRecording() {
        if (checkPermission()) {
            audioSavePathInDevice =
                getExternalFilesDir(null)?.absolutePath + "/" + "vets_audio" + ".3gp"
            mediaRecorderReady()
            try {
                mediaRecorder?.prepare()
                mediaRecorder?.start()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }

    }

    /**
     * The calls must go in this order, source, then format, then encoder, then output file, before
     * prepare() can succeed.
     */
    private fun mediaRecorderReady() {
        mediaRecorder = MediaRecorder()
        mediaRecorder?.setAudioSource(MediaRecorder.AudioSource.MIC)
        mediaRecorder?.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mediaRecorder?.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder?.setOutputFile(audioSavePathInDevice);
    }

    private fun checkPermission(): Boolean {

        val result = ContextCompat.checkSelfPermission(
            applicationContext,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        );
        val result1 = ContextCompat.checkSelfPermission(
            applicationContext,
            Manifest.permission.RECORD_AUDIO
        );
        val result2 = ContextCompat.checkSelfPermission(
            applicationContext,
            Manifest.permission.READ_EXTERNAL_STORAGE
        );
        return result == PackageManager.PERMISSION_GRANTED && result1 ==
                PackageManager.PERMISSION_GRANTED && result2 ==
                PackageManager.PERMISSION_GRANTED
    }

    /**
     * Releasing here stops a recording left running when the screen goes into the background, and
     * clears the open flag set in onResume.
     */
    override fun onStop() {
        super.onStop()
        stopRecording()
        VetsChatClient.isChatActivityOpen = false
    }

    /**
     * stop() finalizes the file before the release. It throws when nothing was recorded, which
     * leaves no file to send. When mediaRecorder is already null, this does nothing.
     */
    private fun stopRecording() {
        try {
            mediaRecorder?.stop()
        } catch (e: RuntimeException) {
            e.printStackTrace()
        }
        mediaRecorder?.release();
        mediaRecorder = null;
    }

    private fun showLoader() {
        loader.visibility = View.VISIBLE
    }

    private fun hideLoader() {
        loader.visibility = View.GONE
    }

    /**
     * Calls readMessages on the way out, as onItemClick does after loading history.
     */
    override fun onDestroy() {
        TwilioHelper.getInstance()?.readMessages()
        super.onDestroy()
    }

    /**
     * The tapped index n is looked up in optionsList. "Image/Video" opens the media picker and any
     * other entry opens the document chooser, after which the dialog closes.
     */
    private fun showListDialog() {
        val adapter: ArrayAdapter<String?> =
            ArrayAdapter(
                this,
                android.R.layout.simple_spinner_dropdown_item, optionsList
            )
        val builder = AlertDialog.Builder(this)
        builder.setSingleChoiceItems(adapter, 0
        ) { dialog, n ->
            if (optionsList[n].equals("Image/Video", true)) {
                openImagePicker()
            } else {
                openFilePicker()
            }
            dialog.cancel()
        }
        builder.create().show()
    }

    /**
     * The chooser is launched with request code 101. Any type is asked for and EXTRA_MIME_TYPES
     * narrows it to the accepted ones. If no app can handle the intent, a toast is shown instead
     * of a crash.
     */
    private fun openFilePicker() {
        var intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("application/pdf", "application/x-excel", "text/*"))
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(
                Intent.createChooser(intent, "Select a File to Upload"),
                101
            );
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(this, "Please install a File Manager.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The getter builds a new list on every access, and the order of its entries sets the indices
     * the dialog reports.
     */
    val optionsList: List<String?>
        get() {
            val list: MutableList<String?> = ArrayList()
            list.add("Image/Video")
            list.add("Documents")
            return list
        }

    /**
     * For content Uris, the resolver's MIME type is mapped to an extension, for example
     * "application/pdf" to "pdf". For other Uris, the extension is taken from the path. Either way
     * the result is null when none can be found.
     */
    fun getFileExtension(context: Context, uri: Uri): String? {
        val extension: String? = if (uri.getScheme() == ContentResolver.SCHEME_CONTENT) {
            val mime: MimeTypeMap = MimeTypeMap.getSingleton()
            mime.getExtensionFromMimeType(context.getContentResolver().getType(uri))
        } else {
            val newUri = Uri.fromFile(File(uri.getPath()))
            MimeTypeMap.getFileExtensionFromUrl(newUri.toString())
        }
        return extension
    }

    @Throws(URISyntaxException::class)
    fun getPath(context: Context, uri: Uri): String? {
        if ("content".equals(uri.getScheme(), ignoreCase = true)) {
            val projection = arrayOf("_id")
            try {
                val cursor = context.getContentResolver().query(uri, projection, null, null, null)
                    ?: return uri.getPath()
                cursor.use {
                    val column_index = cursor.getColumnIndexOrThrow(projection[0])
                    cursor.moveToFirst()
                    return cursor.getString(column_index)
                }
            } catch (e: Exception) {
                return null
            }
        } else if ("file".equals(uri.getScheme(), ignoreCase = true)) {
            return uri.getPath()
        }
        return null
    }
}
