/*
 * Drives the chat SDK the way a React Native host would. Each test builds a Host, which registers
 * the package, resumes a context on a Robolectric activity and invokes the module's @ReactMethods
 * by reflection. Login goes through initializeChat against the backend set up in test support.
 * openChat leaves an intent on the host activity, which the tests launch as HomeActivity to
 * inspect tabs, colours, icons and the pet sheet. Static client state such as VetsChatClient and
 * RetrofitClient.BASE_URL outlives a test, so each Host clears the token and the TwilioHelper
 * singleton before use.
 */
package invision.app.invision

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.facebook.react.bridge.ReactApplicationContext
import com.talteren.VpmRNNativeAndroidSdkLibraryPackage
import com.torlezo.petcloud.generated.BasePackageList
import invision.app.invision.model.ResponseWrapper
import invision.app.invision.model.RetrofitBaseCallBack
import invision.app.invision.retrofit.RetrofitClient
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import retrofit2.Response
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import invision.app.invision.chatsdk.ChatActivity
import invision.app.invision.chatsdk.HomeActivity
import invision.app.invision.chatsdk.R
import invision.app.invision.helper.VetsChatClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HostFlowTest {

    @Test
    fun packageRegistersTheModuleUnderItsJavaScriptName() {
        // Host takes the first module the package creates; its name is what JavaScript looks the
        // module up by.
        val module = Host().module
        assertEquals("VpmRNNativeAndroidSdkModule", module.name)
        assertTrue("setPetList" in module.methods) // the bridge takes every @ReactMethod's argument types
    }

    @Test
    fun initializeChatLogsInAndBroadcastsSync() {
        // login pumps the looper until the SYNC broadcast arrives, so by these checks the login
        // answer has stored both tokens, the key passed as api-key-1 and a user with a
        // server-assigned id.
        Host().login()
        assertTrue(VetsChatClient.token.isNotEmpty() && VetsChatClient.twilioToken.isNotEmpty())
        assertEquals("api-key-1", VetsChatClient.apiKey)
        assertTrue(VetsChatClient.sdkUser.id > 0)
    }

    @Test
    fun initializeChatPicksTheEnvironmentAndToastsLoginErrorsAndNeedsAnActivity() {
        val host = Host()
        // The environment argument alone sets RetrofitClient.BASE_URL, which is read straight
        // after each call without waiting for any answer: PRODUCTION and Local each get their own
        // base, and staging ends on the dev base.
        host.call("initializeChat", "Ann", "Lee", "x@pets.test", "udid", "", "key", "PRODUCTION")
        assertEquals("https://sdkbackend.example/api/", RetrofitClient.BASE_URL)
        host.call("initializeChat", "Ann", "Lee", "x@pets.test", "udid", "", "key", "Local")
        assertEquals("http://172.16.1.62/vetsplus/public/api/", RetrofitClient.BASE_URL)
        // This login, with empty first name, email and key, fails, and the failure shows only as a
        // toast, so the looper is pumped until that text appears.
        host.call("initializeChat", "", "Lee", "", "udid", "", "", "staging")
        assertEquals("https://dev.sdkbackend.example/api/", RetrofitClient.BASE_URL)
        waitUntil { toast() == "Something Went Wrong" }
        // A second module on a context whose onResume was never called has no current activity;
        // apiKey is cleared first so the final check shows this call stored nothing.
        val noActivity = VpmRNNativeAndroidSdkLibraryPackage().createNativeModules(ReactApplicationContext(host.activity.application))[0]
        VetsChatClient.apiKey = ""
        // Host.call is bound to its own module, so here the seven-String initializeChat is looked
        // up and invoked by reflection directly.
        val init = noActivity.javaClass.getDeclaredMethod("initializeChat", *Array(7) { String::class.java })
        init.isAccessible = true
        init.invoke(noActivity, "Ann", "Lee", "y@pets.test", "udid", "", "other-key", "development")
        assertEquals("", VetsChatClient.apiKey)
    }

    @Test
    fun optionsColoursAndIconsShowOnHome() {
        // Option chat hides both the tab strip and the call button, and the primary colour reaches
        // the selected tab text and the back arrow's tint.
        val host = Host().call("setOption", "chat").call("setPrimaryColor", "#123456").call("setChatIcon", R.drawable.dr_avatar)
        host.call("openChat")
        // host.next() is the intent openChat started from the host activity; building HomeActivity
        // from it gives a screen configured by the calls above.
        val home = Robolectric.buildActivity(HomeActivity::class.java, host.next()).setup().get()
        val tabs = home.findViewById<TabLayout>(R.id.viewpagertab)
        assertEquals(View.GONE, tabs.visibility)
        assertEquals(Color.parseColor("#123456"), tabs.tabTextColors!!.getColorForState(intArrayOf(android.R.attr.state_selected), 0))
        assertEquals(Color.parseColor("#123456"), home.findViewById<ImageView>(R.id.backImage).imageTintList!!.defaultColor)
        assertEquals(View.GONE, home.findViewById<View>(R.id.call).visibility)
        // The FAB's getIconDrawable is reached by reflection with access forced, and Robolectric's
        // drawable shadow reports the resource id the icon was created from.
        val icon = com.github.clans.fab.FloatingActionButton::class.java.getDeclaredMethod("getIconDrawable").apply { isAccessible = true }
        assertEquals(R.drawable.dr_avatar, shadowOf(icon.invoke(home.findViewById(R.id.chat)) as Drawable).createdFromResId)
        // After video and then an unrecognised option, the chat button is still hidden, so the
        // unknown value does not bring it back; the back arrow finishes the activity.
        host.call("setOption", "video").call("setOption", "unknown").call("openChat")
        val video = Robolectric.buildActivity(HomeActivity::class.java, host.next()).setup().get()
        assertEquals(View.GONE, video.findViewById<View>(R.id.chat).visibility)
        video.findViewById<View>(R.id.backImage).performClick()
        assertTrue(video.isFinishing)
    }

    @Test
    fun setPetListShowsItsPetsAndAnEmptyListTheEmptyState() {
        // setPetList replaces what addPet put in: only Misty appears in the sheet that the call
        // button opens.
        val host = Host().call("addPet", 1, "Rex", "Beagle", "3", "male", "brown", "", "")
        // jsArray builds a proxy answering size, hasKey, isNull and key lookups as the bridge's
        // ReadableArray would.
        host.call("setPetList", jsArray(mapOf("id" to 9, "name" to "Misty", "breed" to "Tabby"))).call("openChat")
        val home = Robolectric.buildActivity(HomeActivity::class.java, host.next()).setup().get()
        home.findViewById<View>(R.id.call).performClick()
        val pets = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rvPet)
        assertEquals(listOf("Misty"), rows(pets).map { it.findViewById<TextView>(R.id.tvPetName).text.toString() })
        // An empty array leaves the sheet's list without rows and makes its empty-state image
        // visible.
        host.call("setPetList", jsArray()).call("openChat")
        Robolectric.buildActivity(HomeActivity::class.java, host.next()).setup().get().findViewById<View>(R.id.call).performClick()
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById<View>(R.id.ivEmpty).visibility)
    }

    @Test
    fun basePackageListHoldsTheHostsTwentyExpoPackages() {
        // Counting distinct classes means a package listed twice would not reach 20.
        val list = BasePackageList().packageList
        assertEquals(20, list.map { it.javaClass }.distinct().size)
    }

    @Test
    fun errorBodiesBecomeTheirFirstMessage() {
        val errors = mutableListOf<String?>()
        // Every outcome lands in one list through the single onResponse override, so index i
        // matches the i-th call below.
        val callback = object : RetrofitBaseCallBack<ResponseWrapper<Any>>() {
            override fun onResponse(response: ResponseWrapper<Any>?, error: Error?) { errors.add(error?.message) }
        }
        val json = MediaType.parse("application/json")
        // A 400 body whose message is an array yields its first entry; a body that is not JSON
        // still yields a non-null error, a transport failure passes its exception message, and a
        // success passes null.
        callback.onResponse(null, Response.error(400, ResponseBody.create(json, """{"message":["Pet is required"]}""")))
        callback.onResponse(null, Response.error(500, ResponseBody.create(json, "not json")))
        callback.onFailure(null, java.io.IOException("refused"))
        callback.onResponse(null, Response.success(ResponseWrapper()))
        assertEquals("Pet is required", errors[0])
        assertTrue(errors[1] != null)
        assertEquals(listOf("refused", null), errors.subList(2, 4))
    }

    @Test
    fun openChatShowsHomeWithTabsAndPets() {
        // No setOption call here, so both tabs are shown.
        val host = Host().login()
        host.call("addPet", 1, "Rex", "Beagle", "3", "male", "brown", "", "")
        host.call("addPet", 2, "Tom", "Tabby", "2", "male", "grey", "", "")
        host.call("openChat")
        val intent = host.next()!!
        val home = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        val tabs = home.findViewById<TabLayout>(R.id.viewpagertab)
        assertEquals(listOf("CHATS", "CALLS"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        // The chat button opens a sheet listing the two added pets. Tapping the first pet's row
        // starts ChatActivity only after the click has returned, hence pumping the looper until a
        // start is recorded.
        home.findViewById<View>(R.id.chat).performClick()
        idle()
        val sheet = ShadowDialog.getLatestDialog()
        val pets = sheet.findViewById<RecyclerView>(R.id.rvPet)
        assertEquals(2, pets.adapter!!.itemCount)
        rows(pets)[0].performClick()
        waitUntil { shadowOf(home).peekNextStartedActivity() != null }
        assertEquals(ChatActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }
}
