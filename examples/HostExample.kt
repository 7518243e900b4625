/*
 * The host's part, as the React Native pet app plays it, under Robolectric (the Android host here; React Native's JavaScript
 * engine can't run here). It registers the library's ReactPackage, makes an activity current, calls the module's methods with
 * the arguments JavaScript passes, lets the main looper run until the backend answers, and prints each screen that opens.
 * Run it with examples/run.sh (it starts the backend stand-in beside it); it is not one of the tests.
 */
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.google.android.material.tabs.TabLayout
import com.talteren.VpmRNNativeAndroidSdkLibraryPackage
import invision.app.invision.chatsdk.ChatActivity
import invision.app.invision.chatsdk.HomeActivity
import invision.app.invision.chatsdk.R
import invision.app.invision.helper.VetsChatClient
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Each test method below goes through js(), so the React module is driven the way JavaScript would
 * drive it; the exact argument types passed matter.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    /**
     * setup() takes the plain activity through create, start and resume, and its Application is
     * what the React context wraps.
     */
    private val host: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val context = ReactApplicationContext(host.application)
    /**
     * The package's createNativeModules returns a list holding one module, so index 0 is the SDK
     * module every call below goes to.
     */
    private val module = VpmRNNativeAndroidSdkLibraryPackage().createNativeModules(context)[0]

    private fun js(name: String, vararg args: Any?) {
        val method = module.javaClass.declaredMethods.single { it.name == name && it.isAnnotationPresent(ReactMethod::class.java) }
        // Lets invoke reach the method even when it isn't public.
        method.isAccessible = true
        method.invoke(module, *args)
    }

    /**
     * Polls done, draining the main looper each round so callbacks posted there run, and sleeps 10
     * ms so background threads can progress; after 15 seconds check throws IllegalStateException
     * naming what.
     */
    private fun runUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "no answer: $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Collects, depth first, the text of every TextView that is itself VISIBLE and not blank; the
     * visibility of enclosing groups is not looked at.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() && view.visibility == View.VISIBLE }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun rows(list: RecyclerView): List<String> {
        // A RecyclerView has no child rows until it is measured and laid out; the 1080×1920 box
        // decides how many rows get bound, and each row becomes its texts joined with " | ".
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { texts(list.getChildAt(it)).joinToString(" | ") }
    }

    @Test
    fun run() {
        System.setProperty("java.vm.name", "Dalvik") // Retrofit answers on the main thread, as on a device
        println("backend: " + System.getProperty("vets.api.url"))
        context.onResume(host)
        println("module registered as " + module.name)

        js("initializeChat", "Ann", "Lee", "ann@pets.test", "udid-1", "push-token-1", "api-key-1", "development")
        // Waits for the login answer, taken as a non-empty VetsChatClient.token.
        runUntil("login") { VetsChatClient.token.isNotEmpty() }
        println("logged in: user ${VetsChatClient.sdkUser.id} ${VetsChatClient.sdkUser.email}")
        js("setOption", "both")
        js("setPrimaryColor", "#2E7D32")
        js("setSenderAndReceiverBackgroundColor", "#2E7D32", "#EEEEEE")
        js("setSenderReceiverChatTextColor", "#FFFFFF", "#000000")
        js("setChatIcon", R.drawable.chat_icon)
        js("setVideoCallIcon", R.drawable.video_icon)
        js("setSendIconImage", R.drawable.send_btn_icon)
        js("setAttachmentIconImage", R.drawable.camera_chat_icon)
        // Two pets, so the pet sheet below lists two rows.
        js("addPet", 1, "Rex", "Beagle", "3", "male", "brown", "", "")
        js("addPet", 2, "Misty", "Tabby", "2", "female", "grey", "", "")
        js("openChat")

        // nextStartedActivity takes the intent openChat started from host, and HomeActivity is
        // built from it so it gets the same extras.
        val home = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val tabs = home.findViewById<TabLayout>(R.id.viewpagertab)
        println("== HomeActivity: tabs " + (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text } +
            ", chat button " + visible(home, R.id.chat) + ", call button " + visible(home, R.id.call))
        home.findViewById<View>(R.id.chat).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val pets = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rvPet)
        // rows lays the sheet's list out, which the getChildAt(0) tap below needs to find a row.
        println("== pet sheet: " + rows(pets))
        pets.getChildAt(0).performClick()
        // Tapping a pet row asks the backend to create the chat; the wait ends once its answer has
        // started a screen from home.
        runUntil("chat/create") { shadowOf(home).peekNextStartedActivity() != null }
        Robolectric.buildActivity(ChatActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        println("== ChatActivity opened from the pet sheet")
        shadowOf(Looper.getMainLooper()).idle()
        // Channel rows are newest first, so channels[0] is the top row and its text up to the
        // first " |" is that row's first shown text.
        val channels = rows(home.findViewById(R.id.rvMessage))
        println("== CHATS tab: $channels")

        // Opens that channel directly, as JavaScript would, with the same owner details as
        // initializeChat.
        js("openChatScreen", "Ann", "Lee", "ann@pets.test", "udid-1", "push-token-1", "api-key-1", channels[0].substringBefore(" |"))
        runUntil("openChatScreen") { shadowOf(host).peekNextStartedActivity() != null }
        val chat = Robolectric.buildActivity(ChatActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("== ChatActivity of channel ${channels[0].substringBefore(" |")}: input bar " + visible(chat, R.id.rlBottom) +
            ", messages " + chat.findViewById<RecyclerView>(R.id.rvChat).adapter!!.itemCount)
    }

    /**
     * INVISIBLE counts as shown here; only GONE reads as hidden.
     */
    private fun visible(activity: Activity, id: Int) = if (activity.findViewById<View>(id).visibility != View.GONE) "shown" else "hidden"
}
