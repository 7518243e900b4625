package invision.app.invision

import android.view.View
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
        assertEquals("VpmRNNativeAndroidSdkModule", Host().module.name)
    }

    @Test
    fun initializeChatLogsInAndBroadcastsSync() {
        Host().login()
        assertTrue(VetsChatClient.token.isNotEmpty() && VetsChatClient.twilioToken.isNotEmpty())
        assertEquals("api-key-1", VetsChatClient.apiKey)
        assertTrue(VetsChatClient.sdkUser.id > 0)
    }

    @Test
    fun openChatShowsHomeWithTabsAndPets() {
        val host = Host().login()
        host.call("addPet", 1, "Rex", "Beagle", "3", "male", "brown", "", "")
        host.call("addPet", 2, "Tom", "Tabby", "2", "male", "grey", "", "")
        host.call("openChat")
        val intent = host.next()!!
        val home = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        val tabs = home.findViewById<TabLayout>(R.id.viewpagertab)
        assertEquals(listOf("CHATS", "CALLS"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        home.findViewById<View>(R.id.chat).performClick()
        idle()
        val sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        val pets = sheet.findViewById<RecyclerView>(R.id.rvPet)
        pets.measure(0, 0); pets.layout(0, 0, 1000, 2000)
        assertEquals(2, pets.adapter!!.itemCount)
        pets.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitUntil { org.robolectric.Shadows.shadowOf(home).peekNextStartedActivity() != null }
        assertEquals(ChatActivity::class.java.name, org.robolectric.Shadows.shadowOf(home).nextStartedActivity.component!!.className)
    }
}
