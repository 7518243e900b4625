/*
 * Robolectric tests of the chat side of the SDK: openChatScreen, starting a chat from the pet
 * sheet, the channel list, and ChatActivity's paging, live messages, sending and row kinds. A
 * second Twilio Chat client logged in as the vet posts into channels named by fresh random sids,
 * and the owner's screens are read through their RecyclerView rows after the main looper has run.
 * Fresh sids per test keep channels from sharing messages across tests.
 */
package invision.app.invision

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.twilio.chat.ChatClient
import com.twilio.chat.Message
import invision.app.invision.adapter.ChatAdapter
import invision.app.invision.chatsdk.ChatActivity
import invision.app.invision.chatsdk.HomeActivity
import invision.app.invision.chatsdk.MessageFragment
import invision.app.invision.chatsdk.R
import invision.app.invision.helper.ApiUtils
import invision.app.invision.helper.TwilioHelper
import invision.app.invision.helper.VetsChatClient
import invision.app.invision.interfaces.ClickInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ChatTest {

    @Test
    fun openChatScreenLogsInAndOpensTheGivenChannel() {
        val sid = sid()
        // The vet writes before the owner has ever opened the channel.
        vetClient().send(sid, "Hello from Dr Smith")
        val email = email()
        val host = Host().login(email) // a client with a registered push token exists already
        val chat = openChat(sid, host, email)
        // The earlier message is loaded when the screen opens.
        assertEquals(listOf("Hello from Dr Smith"), texts(chat.findViewById(R.id.rvChat), R.id.tvMessage))
    }

    @Test
    fun startChatShowsTheApiErrorMessage() {
        val host = Host().login()
        host.call("addPet", 1, "Rex", "Beagle", "3", "male", "brown", "", "")
        host.call("openChat")
        val home = Robolectric.buildActivity(HomeActivity::class.java, host.next()).setup().get()
        // Logging out through the API ends the session while the home screen is still showing.
        ApiUtils.getApiClient().logout("Bearer " + VetsChatClient.token).execute() // the session ends
        home.findViewById<View>(R.id.chat).performClick()
        idle()
        val pets = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rvPet)
        rows(pets)[0].performClick()
        // The API's error message is shown as a toast, and no chat screen starts.
        waitUntil { toast() == "Unauthenticated" }
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun chatListReloadsOnSyncUpdatesLiveFiltersAndOpens() {
        val host = Host().call("openChat") // before login: no chat client yet
        val screen = Robolectric.buildActivity(HomeActivity::class.java, host.next()).setup()
        val home = screen.get()
        val rv = home.findViewById<RecyclerView>(R.id.rvMessage)
        val empty = home.findViewById<View>(R.id.emptyStateIV)
        // No sync has happened yet, so the empty state is not shown.
        assertEquals(View.GONE, empty.visibility)
        host.login() // "SYNC": the new owner has no channels
        assertEquals(View.VISIBLE, empty.visibility)
        val (a, b) = sid() to sid()
        val vet = vetClient()
        join(a); join(b)
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(empty.visibility, rv.visibility))
        // Joined a, then b, and each newly added channel goes on top.
        assertEquals(listOf(b, a), texts(rv, R.id.tvChannelName))
        vet.send(a, "Hi")
        // A message in a moves a to the top.
        assertEquals(listOf(a, b), texts(rv, R.id.tvChannelName))
        // A gap between the two sends; after the SYNC reload, b, written to last, is on top.
        Thread.sleep(5)
        vet.send(b, "Hello")
        home.sendBroadcast(Intent("SYNC"))
        idle()
        assertEquals(listOf(b, a), texts(rv, R.id.tvChannelName))
        val list = home.supportFragmentManager.fragments.filterIsInstance<MessageFragment>().single()
        home.supportFragmentManager.beginTransaction().detach(list).commitNow() // its view goes, the fragment stays
        home.sendBroadcast(Intent("SYNC"))
        idle()
        home.supportFragmentManager.beginTransaction().attach(list).commitNow()
        idle()
        val shown = list.requireView().findViewById<RecyclerView>(R.id.rvMessage)
        // A sid is "CH" plus 32 hex digits; its last 14 characters match only a, so the search
        // leaves one row.
        home.findViewById<EditText>(R.id.etSearch).setText(a.substring(20))
        assertEquals(listOf(a), texts(shown, R.id.tvChannelName))
        shown.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Tapping the channel row starts ChatActivity.
        assertEquals(ChatActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        screen.destroy()
        vet.send(a, "Bye") // the closed list has no view to update
    }

    @Test
    fun chatShowsLast20PagesOlderOnScrollAndMarksRead() {
        val sid = sid()
        val vet = vetClient()
        repeat(27) { vet.send(sid, "m$it") }
        val chat = openChat(sid)
        val rv = chat.findViewById<RecyclerView>(R.id.rvChat)
        // Of 27 messages, the screen first shows the latest 20.
        assertEquals(20, rv.adapter!!.itemCount)
        // Opening the channel marks everything read, as seen through the owner's own client.
        assertEquals(0L, await<Long> { chatClient(VetsChatClient.twilioToken).channel(sid).getUnconsumedMessagesCount(it) })
        // Scrolls 6000 px in 20 px steps so that older messages are asked for.
        repeat(300) { rv.scrollBy(0, -20) }
        waitUntil { rv.adapter!!.itemCount >= 27 }
        // Scrolling on once all 27 are in loads nothing more.
        repeat(300) { rv.scrollBy(0, -20) }
        idle()
        assertEquals(27, rv.adapter!!.itemCount)
        // Newest first: m26 down to m0.
        assertEquals((26 downTo 0).map { "m$it" }, texts(rv, R.id.tvMessage))
    }

    @Test
    fun chatShowsLiveMessagesTypingAndEnd() {
        val sid = sid()
        val vet = vetClient()
        vet.send(sid, "Hello")
        val chat = openChat(sid)
        val rv = chat.findViewById<RecyclerView>(R.id.rvChat)
        vet.channel(sid).typing()
        idle()
        // The vet's typing shows the typing label.
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.tvTyping).visibility)
        vet.send(sid, "How is Rex?")
        // Live messages go on top.
        assertEquals(listOf("How is Rex?", "Hello"), texts(rv, R.id.tvMessage))
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.rlBottom).visibility)
        vet.send(sid, "Chat has been ended")
        // This exact text from the vet hides the input bar.
        assertEquals(View.GONE, chat.findViewById<View>(R.id.rlBottom).visibility)
        // A second screen on the same intent.
        val again = Robolectric.buildActivity(ChatActivity::class.java, chat.intent).setup().get().also { idle() }
        vet.send(sid, "Still there?") // reaches only the screen opened last
        assertEquals(listOf("Chat has been ended", "How is Rex?", "Hello"), texts(rv, R.id.tvMessage))
        assertEquals("Still there?", texts(again.findViewById(R.id.rvChat), R.id.tvMessage)[0])
    }

    @Test
    fun sendingATextReachesTheVetButBlankIsNotSentInTheConfiguredColours() {
        val sid = sid()
        val vet = vetClient()
        vet.send(sid, "Hi, how can I help?")
        val host = Host().call("setSenderReceiverChatTextColor", "#FFFFFF", "#111111").call("setSenderAndReceiverBackgroundColor", "#2E7D32", "#EEEEEE")
            .call("setSendIconImage", R.drawable.dr_avatar).call("setAttachmentIconImage", R.drawable.video_icon)
        val chat = openChat(sid, host)
        val icons = listOf(R.id.ivSend, R.id.ivImageUpload).map { shadowOf(chat.findViewById<ImageView>(it).drawable).createdFromResId }
        assertEquals(listOf(R.drawable.dr_avatar, R.drawable.video_icon), icons)
        val et = chat.findViewById<EditText>(R.id.etMessage)
        // Surrounding spaces are trimmed before sending; a text of only spaces, below, is not
        // sent.
        et.setText("  Rex is limping  ")
        chat.findViewById<View>(R.id.ivSend).performClick()
        idle()
        et.setText("   ")
        chat.findViewById<View>(R.id.ivSend).performClick()
        idle()
        val bodies = await<List<Message>> { vet.channel(sid).messages.getLastMessages(10, it) }.map { it.messageBody }
        assertEquals(listOf("Hi, how can I help?", "Rex is limping"), bodies)
        // The two newest rows: the owner's message, then the vet's.
        val colours = rows(chat.findViewById(R.id.rvChat)).take(2).map { it.findViewById<TextView>(R.id.tvMessage) }
            .map { listOf(it.currentTextColor, it.backgroundTintList!!.defaultColor) }
        // Own messages use the sender colours and the vet's use the receiver colours passed to the
        // module.
        assertEquals(listOf(listOf("#FFFFFF", "#2E7D32"), listOf("#111111", "#EEEEEE")).map { it.map(Color::parseColor) }, colours)
    }

    @Test
    fun chatAdapterRowKindsAndPendingUploadRowPlacement() {
        Host().login()
        val me = chatClient(VetsChatClient.twilioToken)
        val vet = vetClient()
        val sid = sid()
        val msgs = listOf(null, "video/", "image/", "audio/", "file/").flatMap { listOf(me.send(sid, "x", it), vet.send(sid, "x", it)) }
        val adapter = ChatAdapter().apply { setList(ArrayList<Message?>(msgs), me.myIdentity) }
        // Own and vet rows per kind: text 1/0, video 5/4, image 3/2, audio 6/7, file 8/9.
        assertEquals(listOf(1, 0, 5, 4, 3, 2, 6, 7, 8, 9), msgs.indices.map { adapter.getItemViewType(it) })
        adapter.uploadVideo("/sdcard/clip.mp4", LinearLayoutManager(RuntimeEnvironment.getApplication()))
        adapter.addMessage(msgs[1]) // a vet's text goes below the pending row
        adapter.addMessage(msgs[3]) // a vet's video goes above it
        // Position 0 is the vet's video (4), 1 the pending upload, which uses the own-video kind
        // 5, and 2 the vet's text (0).
        assertEquals(listOf(4, 5, 0), (0..2).map { adapter.getItemViewType(it) })
    }

    /**
     * Reading Backend.server before each test initialises it before any call reaches it.
     */
    @Before
    fun backend() { Backend.server }

    /**
     * "CH" plus 32 hex digits, new on each call.
     */
    private fun sid() = "CH" + UUID.randomUUID().toString().replace("-", "")
    /**
     * nanoTime makes each call a new owner.
     */
    private fun email() = "owner${System.nanoTime()}@pets.test"

    /** JavaScript's openChatScreen for [sid]; builds the ChatActivity it starts. */
    private fun openChat(sid: String, host: Host = Host(), email: String = email()): ChatActivity {
        host.call("openChatScreen", "Ann", "Lee", email, "udid-1", "push-token", "api-key-1", sid)
        var intent: Intent? = null
        // Keeps the first non-null intent that host.next() returns.
        waitUntil { host.next()?.also { intent = it } != null }
        return Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get().also { idle() }
    }

    /** The owner's client joins [sid] as starting a chat does. */
    private fun join(sid: String) {
        // Clicks reported by the helper are ignored.
        TwilioHelper.getInstance()!!.setTwilioChannel(sid, object : ClickInterface {
            override fun onItemClick(position: Int, data: Any?) {}
        })
        idle()
    }

    /**
     * Each row must hold a view with id; a missing one throws.
     */
    private fun texts(rv: RecyclerView, id: Int) = rows(rv).map { it.findViewById<TextView>(id).text.toString() }
}

/** Posts a text, or a one-byte media of [type], into [sid]; the listeners have run on return. */
private fun ChatClient.send(sid: String, body: String, type: String? = null): Message {
    // Media messages carry the file name "f" and one byte, so only their content type differs.
    val o = if (type == null) Message.options().withBody(body) else Message.options().withMediaFileName("f").withMedia(ByteArrayInputStream(byteArrayOf(1)), type)
    // Blocks on the send's callback and returns the sent message.
    val m = await<Message> { channel(sid).messages.sendMessage(o, it) }
    idle()
    return m
}
