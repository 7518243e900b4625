package invision.app.invision

import invision.app.invision.chatsdk.HomeActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun home() {
        val a = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        println("TABS " + a.findViewById<com.google.android.material.tabs.TabLayout>(invision.app.invision.chatsdk.R.id.viewpagertab).tabCount)
    }
}
