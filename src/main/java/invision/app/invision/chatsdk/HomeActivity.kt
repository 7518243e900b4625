/*
 * Runs the SDK's home screen. It reads a Configuration from the launching intent, builds one or
 * two tabs, and styles the status bar and floating action menu from it. Tapping the chat or call
 * button opens a bottom sheet that lists the configured pets, and a pick comes back through
 * onItemClick. A chat pick starts a chat on the server and, once the returned channel is set in
 * TwilioHelper, opens ChatActivity. A call pick opens TwilioCallStartActivity with the pet. The
 * configuration and dialog fields are shared by all of these steps.
 */
package invision.app.invision.chatsdk

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog

import invision.app.invision.adapter.PetAdapter
import invision.app.invision.adapter.TabAdapter
import invision.app.invision.helper.ApiUtils
import invision.app.invision.helper.Configuration
import invision.app.invision.helper.ConnectionHelper
import invision.app.invision.helper.Options
import invision.app.invision.helper.TwilioHelper
import invision.app.invision.helper.VetsChatClient
import invision.app.invision.interfaces.ClickInterface
import invision.app.invision.model.PetInfo
import invision.app.invision.model.PetWrapper
import invision.app.invision.model.ResponseWrapper
import invision.app.invision.model.RetrofitBaseCallBack
import invision.app.invision.model.StartChatModel
import invision.app.invision.model.StartChatRequest

import kotlinx.android.synthetic.main.activity_home.*
import kotlinx.android.synthetic.main.pet_bottomsheet.view.*

class HomeActivity : AppCompatActivity(), View.OnClickListener, ClickInterface {

  // Recreated on every openBottomSheet call. onItemClick dismisses the most recent one, so a sheet
  // must have been opened before a pick arrives.
  internal lateinit var dialog: BottomSheetDialog
  // Copied from the configuration in pageFormation and later handed to PetAdapter. It stays 0
  // until then.
  private var primaryColor = 0
  // Assigned in setTabAndPager, either from the "config" extra or as a default Configuration.
  lateinit var configuration: Configuration

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_home)
    // Must come first because it assigns configuration, which pageFormation and the tint below
    // read. Reversing the order fails on the uninitialized lateinit.
    setTabAndPager()
    pageFormation()
    chat.setOnClickListener(this)
    call.setOnClickListener(this)
    backImage.imageTintList = ColorStateList.valueOf(configuration.getPrimaryColor())
    backImage.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        finish()
      }
    })
  }

  private fun setTabAndPager() {
    // Any non-null extras take this branch, and the "config" entry is then required, since a
    // missing one makes the cast fail.
    if (intent.extras != null)
      configuration = intent.getSerializableExtra("config") as Configuration
    else
      configuration = Configuration()
    viewpagertab.setTabTextColors(configuration.getTabUnSelectedColor()!!, configuration.getTabSelectedColor()!!)
    viewpagertab.setSelectedTabIndicatorColor(configuration.getTabSelectedColor()!!)
    // Both gives two tabs. Any other option gives a single hidden CHATS tab, so tabCount below is
    // 2 or 1.
    when (configuration.getOption()) {
      Options.Both -> {
        viewpagertab.addTab(viewpagertab.newTab().setText("CHATS"))
        viewpagertab.addTab(viewpagertab.newTab().setText("CALLS"))
      }

      else -> {
        viewpagertab.visibility = View.GONE
        viewpagertab.addTab(viewpagertab.newTab().setText("CHATS"))
      }
    }

    // Creating the TabAdapter
    val pagerAdapter =
      TabAdapter(this, supportFragmentManager, viewpagertab.tabCount, configuration)
    // The adapter is built after the tabs are added because it takes viewpagertab.tabCount as its
    // page count.
    viewpager.adapter = pagerAdapter

    // Link the tabs with the pager
    viewpagertab.setupWithViewPager(viewpager)
  }

  override fun onDestroy() {
    super.onDestroy()
    // Logout is skipped when ConnectionHelper reports no connection.
    if (ConnectionHelper.isWiFiConnected(this)) {
      VetsChatClient.logout()
    }
  }

  private fun pageFormation() {
    primaryColor = configuration.getPrimaryColor()
    val window = getWindow();
    window.setStatusBarColor(primaryColor);
    // Translucent flags are cleared so the status bar color set above is shown.
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
    // The React path colors the menu button with primaryColor and sets the chat and call icons
    // untinted. The other path swaps the menu icon and tints all three icons.
    if (configuration.getIsFromReactSdk()!!) {
      menu.menuButtonColorNormal = primaryColor
      menu.menuButtonColorPressed = primaryColor
      chat.setImageDrawable(getDrawable(configuration.getChatFloatingButton()))
      call.setImageDrawable(getDrawable(configuration.getVideoCallFloatingButton()))
    } else {
      menu.menuIconView.setImageDrawable(getDrawable(configuration.getFloatingButton()))
      // floatingButtonColor is a color resource id resolved through ContextCompat. A value of 0
      // means no tint, and the chat and call buttons then keep their layout icons.
      if (configuration.floatingButtonColor() != 0) {
        menu.menuIconView.drawable.setTint(
          ContextCompat.getColor(
            this,
            configuration.floatingButtonColor()
          )
        )
        val chatFloatingButton = getDrawable(configuration.getChatFloatingButton())
        if (chatFloatingButton != null) {
          chatFloatingButton.setTint(
            ContextCompat.getColor(
              this,
              configuration.floatingButtonColor()
            )
          )
          chat.setImageDrawable(chatFloatingButton)
        }
        val videoCallFloatingButton = getDrawable(configuration.getVideoCallFloatingButton())
        if (videoCallFloatingButton != null) {
          videoCallFloatingButton.setTint(
            ContextCompat.getColor(
              this,
              configuration.floatingButtonColor()
            )
          )
          call.setImageDrawable(videoCallFloatingButton)
        }
      }
    }
    // With Both, the two buttons stay visible.
    if (configuration.getOption() == Options.ChatOnly) {
      call.visibility = View.GONE
    } else if (configuration.getOption() == Options.VideoOnly) {
      chat.visibility = View.GONE
    }
  }

  override fun onClick(v: View?) {
    when (v?.id) {
      R.id.chat -> openBottomSheet(true)
      R.id.call -> openBottomSheet(false)
    }
  }

  @SuppressLint("InflateParams")
  private fun openBottomSheet(fromChat: Boolean) {
    // Inflated with a null parent because the dialog becomes its parent in setContentView.
    val dialogView = layoutInflater.inflate(R.layout.pet_bottomsheet, null)
    dialog = BottomSheetDialog(this, R.style.BottomSheetDialog)
    dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
    dialog.setContentView(dialogView)
    setAdapter(dialogView, fromChat)
    dialogView.ivCross.setOnClickListener {
      dialog.dismiss()
    }
    // An empty pet list shows the ivEmpty view above an empty list.
    if (configuration.getPetList().isEmpty()) dialogView.ivEmpty.visibility = View.VISIBLE
    dialog.show()
  }

  private fun setAdapter(dialogView: View, fromChat: Boolean) {
    dialogView.rvPet.apply {
      val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
      setLayoutManager(layoutManager)
      // fromChat lets the adapter tell chat picks from call picks. primaryColor has already been
      // set by pageFormation.
      adapter = PetAdapter(this@HomeActivity, primaryColor, configuration.getPetList(), fromChat)
      itemAnimator = DefaultItemAnimator()
      setHasFixedSize(true)
    }
  }

  override fun onItemClick(position: Int, data: Any?) {
    // -2 is a chat pick and -3 a call pick, and any other position is ignored. In both handled
    // cases data must be a PetWrapper.
    if (position == -2) {
      val petData = data as PetWrapper
      val request = StartChatRequest()
      val petInfo = PetInfo()
      request.petId = petData.id
      request.apiKey = VetsChatClient.apiKey
      petInfo.name = petData.name
      petInfo.breed = petData.breed
      petInfo.species = petData.species
      petInfo.age = petData.age
      petInfo.sex = petData.sex
      // The wrapper's sex_type field feeds sexType.
      petInfo.sexType = petData.sex_type
      request.petInfo = petInfo
      progressbarHome.visibility = View.VISIBLE
      // The chat request is sent only when ConnectionHelper reports a network, Wi-Fi or not.
      if (ConnectionHelper.isWiFiConnected(this)) {
        ApiUtils.getApiClient()
          .startChat("Bearer " + VetsChatClient.token, request).enqueue(object : RetrofitBaseCallBack<ResponseWrapper<StartChatModel>>(){
            override fun onResponse(response: ResponseWrapper<StartChatModel>?, error: Error?) {
              // Uses a safe call because the reply can arrive after this activity's views are
              // gone.
              progressbarHome?.visibility = View.GONE
              if (error==null){
                // The ChatActivity launch waits on the callback given to setTwilioChannel, so it
                // follows the channel setup rather than the HTTP reply itself.
                TwilioHelper.getInstance()?.setTwilioChannel(response?.data?.channelsid!!, object:
                  ClickInterface {
                  override fun onItemClick(position: Int, data: Any?) {
                    startActivity(
                      Intent(
                        this@HomeActivity,
                        ChatActivity::class.java
                      ).putExtra("config", configuration)
                    )
                  }
                })
              }else{
                Toast.makeText(this@HomeActivity, error.message, Toast.LENGTH_SHORT).show()
              }
            }
          })
      }
      // Runs right after enqueueing, without waiting for the reply.
      dialog.dismiss()
      menu.close(false)
    } else if (position == -3) {
      val petData = data as PetWrapper
      val intent = Intent(this, TwilioCallStartActivity::class.java)
      // The call screen receives the whole PetWrapper under "PETINFO". The chat path instead sends
      // only selected fields to the server.
      intent.putExtra("PETINFO", petData)
      startActivity(intent)
      dialog.dismiss()
      menu.close(false)
    }
  }
}
