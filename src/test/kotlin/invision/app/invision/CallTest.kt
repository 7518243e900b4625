/*
 * Robolectric tests of the video-call screen and the call history tab, run against the backend
 * through ApiUtils' client and the Twilio Video SDK. Each test logs in through Host, then builds
 * TwilioCallStartActivity with a pet extra or HomeActivity from the intent openChat starts, and
 * checks on-screen views together with what the server's call history records. Private fields and
 * methods are reached by reflection, and the main looper is run by idle, later and waitUntil so
 * callbacks and timed steps happen inside the test.
 */
package invision.app.invision

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.twilio.video.CameraCapturer.CameraSource
import com.twilio.video.ConnectOptions
import com.twilio.video.LocalAudioTrack
import com.twilio.video.Room
import com.twilio.video.Video
import com.twilio.video.VideoTrack
import invision.app.invision.adapter.CallHistoryAdapter
import invision.app.invision.chatsdk.CallHistoryFragment
import invision.app.invision.chatsdk.HomeActivity
import invision.app.invision.chatsdk.R
import invision.app.invision.chatsdk.TwilioCallStartActivity
import invision.app.invision.helper.ApiUtils
import invision.app.invision.helper.CameraCapturerCompat
import invision.app.invision.helper.VetsChatClient
import invision.app.invision.interfaces.ClickInterface
import invision.app.invision.model.PetWrapper
import invision.app.invision.model.StartChatRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.Base64
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class CallTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Read from VetsChatClient.token on each use, so a test that swaps the token changes what
     * these API calls send.
     */
    private val auth get() = "Bearer ${VetsChatClient.token}"

    /**
     * Reads a private field by reflection; c names the declaring class when that is not the
     * runtime class, as for renderers, declared on VideoTrack.
     */
    private fun Any.f(name: String, c: Class<*> = javaClass) = c.getDeclaredField(name).apply { isAccessible = true }.get(this)
    /**
     * Moves the main looper's clock on by ms and runs what falls due within it, e.g. the 59-second
     * ringing limit.
     */
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun <T : View> View.v(id: Int) = findViewById<T>(id)
    private fun TwilioCallStartActivity.v(id: Int) = window.decorView.v<View>(id)
    private fun vis(a: TwilioCallStartActivity, vararg ids: Int) = ids.map { a.v(it).visibility }
    private fun vetId(a: TwilioCallStartActivity) =
        a.javaClass.getDeclaredMethod("getVetID").apply { isAccessible = true }.invoke(a)
    private fun history() = ApiUtils.getApiClient().getCallHistory(auth, "guests", VetsChatClient.apiKey, 1).execute()
    /**
     * Status of the first entry in the first group of history page 1; the !! calls make an empty
     * answer fail the test.
     */
    private fun status() = history().body()!!.data!!.list[0].history[0].status
    private fun makeCall(status: String?) {
        val api = ApiUtils.getApiClient()
        // Creates a call room for pet 3 straight through the API, without the call screen.
        val sid = api.startCall(auth, StartChatRequest().apply { petId = 3; apiKey = "api-key-1" }).execute().body()!!.data!!.sid
        // A null status leaves the room as created; otherwise that status is reported against its
        // room sid.
        if (status != null) api.callAction(auth, hashMapOf<String, Any>("status" to status, "room_sid" to sid)).execute()
    }

    private fun startCall(grant: Boolean = true): ActivityController<TwilioCallStartActivity> {
        Host().login()
        // Granted before the activity is built; without it the screen asks for permissions and
        // callInfo stays null, so the wait below is skipped.
        if (grant) shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO)
        val pet = PetWrapper(3, "Rex", "Beagle", "Dog", "3", "male", "", null)
        val c = Robolectric.buildActivity(TwilioCallStartActivity::class.java,
            Intent(app, TwilioCallStartActivity::class.java).putExtra("PETINFO", pet)).setup()
        if (grant) waitUntil { c.get().callInfo != null }
        idle()
        return c
    }

    /**
     * Logs the vet account in, so join connects as a participant separate from the owner.
     */
    private fun vetToken() = ApiUtils.getApiClient().login(hashMapOf<String, Any>("email" to "sarah.smith@vets.test",
        "password" to "vet-pass-1")).execute().body()!!.data!!.twilioToken
    /**
     * Three dot-separated parts whose middle is base64url JSON holding only the identity; joining
     * with it makes a participant of that identity, as the vet-id test checks.
     */
    private fun fakeToken(identity: String) =
        "h." + Base64.getUrlEncoder().encodeToString("{\"identity\":\"$identity\"}".toByteArray()) + ".s"

    /** A second participant (the vet) joining [a]'s room with its own Video.connect. */
    private fun join(a: TwilioCallStartActivity, token: String): Room {
        // Every Room.Listener method is answered with null, which is all a void method needs; the
        // joining side ignores its room events.
        val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Room.Listener::class.java)) { _, _, _ -> null }
        // Joins the room named by the owner's callInfo, so it must come after startCall has set
        // it.
        return Video.connect(app, ConnectOptions.Builder(token).roomName(a.callInfo!!.uniqueName!!).build(), listener as Room.Listener)
            .also { idle() }
    }

    private fun historyScreen(): CallHistoryFragment {
        val host = Host().login()
        host.call("openChat")
        return home(host).get().supportFragmentManager.fragments.filterIsInstance<CallHistoryFragment>().single()
    }

    private fun home(host: Host) = Robolectric.buildActivity(HomeActivity::class.java, host.next()).setup()

    @Test
    fun callButtonAndPetStartTheVideoCallWithThatPet() {
        val host = Host().login()
        // One pet with id 7, so the sheet opened by the call button has a single row.
        host.call("addPet", 7, "Rex", "Beagle", "3", "male", "brown", "", "")
        host.call("openChat")
        val home = home(host).get()
        home.findViewById<View>(R.id.call).performClick()
        idle()
        val row = rows(ShadowDialog.getLatestDialog().findViewById(R.id.rvPet)).single()
        // The pet sheet opened from the call button labels its action Call.
        assertEquals("Call", row.v<TextView>(R.id.tvAction).text)
        row.performClick()
        val started = shadowOf(home).nextStartedActivity
        assertEquals(TwilioCallStartActivity::class.java.name, started.component!!.className)
        val pet = started.getSerializableExtra("PETINFO") as PetWrapper
        assertEquals(7 to "Rex", pet.id to pet.name)
    }

    @Test
    fun callConnectsVetJoinsAndHangUpReportsCompleted() {
        val c = startCall()
        val a = c.get()
        // The local video track's renderers are reached through the field declared on VideoTrack;
        // a preview means exactly primaryVideoView is rendering.
        val preview = a.f("localVideoTrack")!!.f("renderers", VideoTrack::class.java) as List<*>
        assertEquals(listOf(a.v(R.id.primaryVideoView)), preview)
        assertEquals("initiated", status())
        // While ringing, the calling view shows and the connected view and bottom panel stay
        // hidden; the vet joining swaps all three.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), vis(a, R.id.callingView, R.id.callrecive, R.id.llBottomPannel))
        val vet = join(a, vetToken())
        // The owner joins as user_ followed by the SdkUser id.
        assertEquals("user_${VetsChatClient.sdkUser.id}", vet.remoteParticipants.single().identity)
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE), vis(a, R.id.callingView, R.id.callrecive, R.id.llBottomPannel))
        // With the vet account in the room, getVetID gives 1.
        assertEquals(1, vetId(a))
        val ends = broadcasts("CALL_END")
        a.v(R.id.ivDecline).performClick()
        waitUntil { status() == "completed" }
        assertTrue(vet.remoteParticipants.isEmpty())
        // The screen finishes after a delay that 1.2 seconds covers.
        later(1200)
        assertTrue(a.isFinishing)
        c.destroy()
        idle()
        // The CALL_END intent is checked after destroy and must say completed; its default false
        // makes a missing extra fail.
        assertTrue(ends.single().getBooleanExtra("CALL_COMPLETED", false))
    }

    @Test
    fun ringingEndsDeclinedOnCancelAndNotAnsweredAfter59Seconds() {
        var c = startCall()
        val ends = broadcasts("CALL_END")
        c.get().v(R.id.ivCallingDecline).performClick()
        waitUntil { status() == "declined" }
        later(1200)
        assertTrue(c.get().isFinishing)
        c.destroy()
        idle()
        // Default true here, so only an explicit false passes: a declined call is not completed.
        assertFalse(ends.single().getBooleanExtra("CALL_COMPLETED", true))

        c = startCall()
        // At 58 s the screen is still open and at 59 s it has finished, pinning the unanswered
        // limit between them, after which the server records notanswered.
        later(58000)
        assertFalse(c.get().isFinishing)
        later(1000)
        assertTrue(c.get().isFinishing)
        waitUntil { status() == "notanswered" }
    }

    @Test
    fun withoutPermissionsItAsksFirstAndCallsOnceAnswered() {
        val a = startCall(grant = false).get()
        val asked = shadowOf(a).lastRequestedPermission
        // Both permissions are asked for together, camera first.
        assertEquals(listOf(CAMERA, RECORD_AUDIO), asked.requestedPermissions.toList())
        assertEquals(null, a.callInfo)
        // -1 is PERMISSION_DENIED: a toast explains and no audio track is made; the 0 below is
        // PERMISSION_GRANTED, after which the call starts.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(-1, -1))
        assertEquals(listOf(app.getString(R.string.permissions_needed), null), listOf(toast(), a.f("localAudioTrack")))
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO)
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, 0))
        waitUntil { a.callInfo != null }
        assertEquals("initiated", status())
    }

    @Test
    fun aVetAlreadyInTheRoomAnswersTheCall() {
        val a = startCall().get()
        (a.f("room") as Room).disconnect() // the owner's side connects again after the vet is in
        join(a, vetToken())
        // Connects again with the vet already present, which must read as answered at once.
        a.javaClass.getDeclaredMethod("connectToRoom").apply { isAccessible = true }.invoke(a)
        idle()
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE), vis(a, R.id.callingView, R.id.callrecive, R.id.llBottomPannel))
        // Once answered, the ringing limit no longer closes the screen.
        later(59000)
        assertFalse(a.isFinishing)
    }

    @Test
    fun muteCameraAndSwitchToggleTracksAndIcons() {
        val a = startCall().get()
        val audio = a.f("localAudioTrack") as LocalAudioTrack
        val video = a.f("localVideoTrack") as VideoTrack
        val icon = { id: Int -> shadowOf((a.v(id) as ImageView).drawable).createdFromResId }
        a.v(R.id.ivMute).performClick()
        assertEquals(false to R.drawable.mute_active, audio.isEnabled to icon(R.id.ivMute))
        a.v(R.id.ivMute).performClick()
        assertEquals(true to R.drawable.mute_inactive, audio.isEnabled to icon(R.id.ivMute))
        a.v(R.id.ivCamera).performClick()
        assertEquals(false to R.drawable.camera_off_inactive, video.isEnabled to icon(R.id.ivCamera))
        a.v(R.id.ivCamera).performClick()
        assertEquals(true to R.drawable.camera_off_active, video.isEnabled to icon(R.id.ivCamera))
        val camera = a.f("cameraCapturerCompat") as CameraCapturerCompat
        // The front camera preview is mirrored by scaleX -1; switching to the back camera sets it
        // back to 1.
        assertEquals(CameraSource.FRONT_CAMERA to -1f, camera.cameraSource to a.v(R.id.primaryVideoView).scaleX)
        a.v(R.id.ivRotateCamera).performClick()
        assertEquals(CameraSource.BACK_CAMERA to 1f, camera.cameraSource to a.v(R.id.primaryVideoView).scaleX)
    }

    @Test
    fun vetLeavingEndsTheCallAsCompleted() {
        val c = startCall()
        val ends = broadcasts("CALL_END")
        // The vet joining and leaving at once ends the owner's call, still reported as completed.
        join(c.get(), vetToken()).disconnect()
        idle()
        assertTrue(c.get().isFinishing)
        c.destroy()
        idle()
        assertTrue(ends.single().getBooleanExtra("CALL_COMPLETED", false))
    }

    @Test
    fun vetIdIsZeroWithoutParticipantOrWithoutUnderscoreOrDash() {
        // Neither identity yields a vet id: 0 before anyone joins and 0 after.
        for (identity in listOf("vetsmith", "vet_smith")) {
            val a = startCall().get()
            assertEquals(0, vetId(a))
            join(a, fakeToken(identity))
            assertEquals(identity, (a.f("room") as Room).remoteParticipants.single().identity)
            assertEquals(0, vetId(a))
        }
    }

    @Test
    fun historyShowsEmptyStateThenReloadsRowsOnCallEnd() {
        val f = historyScreen()
        val view = f.requireView()
        val rv = view.v<RecyclerView>(R.id.rvHistory)
        // The first history load is due two seconds after the screen starts: at 1.9 s page is
        // still 1, and it becomes 2 once page 1 has answered.
        later(1900)
        idle()
        assertEquals(1, f.page)
        later(100)
        waitUntil { f.page == 2 }
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(rv.visibility, view.v<View>(R.id.tvNoHistory).visibility))
        listOf("completed", "declined", "notanswered").forEach { makeCall(it) }
        // CALL_END makes the tab load again from page 1, so page ends at 2 with all three rows.
        app.sendBroadcast(Intent("CALL_END"))
        waitUntil { rv.adapter!!.itemCount == 3 && f.page == 2 }
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(rv.visibility, view.v<View>(R.id.tvNoHistory).visibility))
        val shown = rows(rv).map { r ->
            val t = { id: Int -> r.v<TextView>(id).run { if (visibility == View.VISIBLE) text.toString() else "-" } }
            assertEquals("Sarah Smith", t(R.id.tvName))
            assertTrue(t(R.id.tvTime).matches(Regex("\\d\\d:\\d\\d [AP]M")))
            // Per row: last-message text, duration or "-" when hidden, and the icon's resource id.
            listOf(t(R.id.tvLastMessage), t(R.id.tvDuration), shadowOf(r.v<ImageView>(R.id.ivICon).drawable).createdFromResId)
        }
        // Newest first, so the order is the reverse of the calls made; missed and rejected calls
        // share one icon and show no duration.
        assertEquals(listOf(listOf("Missed Call", "-", R.drawable.missed_call_icon), listOf("Reject", "-", R.drawable.missed_call_icon),
            listOf("Video Call", "00:00:00", R.drawable.video_small_icon)), shown)
    }

    @Test
    fun historyLoadsPage2OnScrollAgainAfterAFailedOrOfflineTryAndAnEmptyPageKeepsTheRows() {
        val f = historyScreen()
        // Eleven calls: page 1 shows ten of them, page 2 the eleventh, page 3 none.
        repeat(11) { makeCall(null) }
        val rv = f.requireView().v<RecyclerView>(R.id.rvHistory)
        later(2000)
        waitUntil { f.page == 2 }
        // Lays the list out in a 300 px window and scrolls to the top, then to the bottom, so the
        // list reaches its end and asks for the next page.
        val scroll = { rv.measure(0, 0); rv.layout(0, 0, 1000, 300); rv.scrollBy(0, -10000); rv.scrollBy(0, 10000) }
        assertEquals(10, rv.adapter!!.itemCount)
        val token = VetsChatClient.token
        VetsChatClient.token = "expired" // the server refuses the request for page 2
        scroll()
        waitUntil { f.loading }
        VetsChatClient.token = token
        val network = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val online = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        network.setActiveNetworkInfo(null)
        // Offline, the scroll only shows a toast: page stays 2 and the rows stay 10, as after the
        // refused request.
        scroll()
        assertEquals("No internet access", toast())
        network.setActiveNetworkInfo(online)
        assertEquals(2 to 10, f.page to rv.adapter!!.itemCount)
        scroll()
        waitUntil { f.page == 3 }
        assertEquals(11, rv.adapter!!.itemCount)
        scroll()
        // An empty page 3 still moves page on to 4 but keeps the eleven rows and shows no empty
        // state.
        waitUntil { f.page == 4 }
        assertEquals(11, rv.adapter!!.itemCount)
        assertEquals(View.GONE, f.requireView().v<View>(R.id.tvNoHistory).visibility)
    }

    @Test
    fun historyWhoseViewGoesLoadsNothingUntilItComesBack() {
        val f = historyScreen()
        val fragments = f.requireFragmentManager()
        fragments.beginTransaction().detach(f).commitNow() // gone before the first load's two seconds
        later(2000)
        app.sendBroadcast(Intent("CALL_END"))
        repeat(100) { idle(); Thread.sleep(5) } // an answer to either would reach the gone view here
        fragments.beginTransaction().attach(f).commitNow()
        // Re-attaching leaves the CALL_END receiver registered once, not once per view.
        assertEquals(1, shadowOf(app).registeredReceivers.count { it.broadcastReceiver === f.callEndReceiver })
        later(2000)
        waitUntil { f.page == 2 }
        // The load runs again after re-attaching and finds no calls for this owner.
        assertEquals(View.VISIBLE, f.requireView().v<View>(R.id.tvNoHistory).visibility)
    }

    @Test
    fun historyTimeIsConvertedFromUtcToLocal() {
        val zone = TimeZone.getDefault()
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
            val adapter = CallHistoryAdapter(object : ClickInterface { override fun onItemClick(position: Int, data: Any?) {} })
            // 2024-01-02 14:05 UTC is 19:35 in UTC+5:30, shown as 07:35 PM.
            assertEquals("07:35 PM", adapter.getLocalTimeDate("2024-01-02 14:05:00"))
            // Text that doesn't parse gives this fixed string.
            assertEquals("00-00-0000 00:00", adapter.getLocalTimeDate("14:05 yesterday"))
        } finally {
            // The default zone is JVM-wide, so it is put back even when an assertion fails.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun closingTheHomeScreenLogsOut() {
        val host = Host().login()
        host.call("openChat")
        val home = home(host)
        // 200 while the home screen is open; destroying it ends the session, so the same request
        // then gets 401.
        assertEquals(200, history().code())
        home.destroy()
        waitUntil { history().code() == 401 }
    }
}
