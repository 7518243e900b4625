/*
 * Holds the look and feature settings of the chat UI, which the caller sets through chained
 * methods that each return the same object. Internal getters read the settings back within the
 * module. Colors are kept as strings and turned into color ints by `Color.parseColor` only when a
 * getter runs. Icons are kept as drawable resource ids. The class is `Serializable`, so it can
 * travel in a fragment bundle or an activity intent.
 */
package invision.app.invision.helper

import android.graphics.Color
import invision.app.invision.chatsdk.R
import invision.app.invision.interfaces.AddPetInterface
import invision.app.invision.model.PetWrapper
import java.io.Serializable

/**
 * Java serialization needs every non-transient field to be serializable too, including the
 * `PetWrapper` items and `addPetInterface`.
 */
@Suppress("unused")
class Configuration: Serializable {

    private val colorPrimary = "#FF8B00"
    private val colorBlack = "#000000"
    private val colorWhite = "#FFFFFF"
    /**
     * Eight-digit colors carry the alpha first, a form `parseColor` accepts.
     */
    private val lightGrey = "#0D000000"

    /**
     * By default both features are enabled.
     */
    private var option = Options.Both

    private var primaryColor = colorPrimary
    private var createChatIcon = R.drawable.plus_icon
    private var chatIcon = R.drawable.chat_icon
    private var videoCallIcon = R.drawable.video_icon
    private var petList: ArrayList<PetWrapper> = ArrayList()
    /**
     * Kept as a color int, not a string, so no parsing happens; it stays 0 until
     * `floatingButtonColor(Int)` sets it.
     */
    private var floatingButtonColor = 0

    private var senderBackgroundColor = colorPrimary
    private var receiverBackgroundColor = lightGrey

    private var senderTextColor = colorWhite
    private var receiverTextColor = colorBlack

    private var sendIconImage = R.drawable.send_btn_icon
    private var attachmentIconImage = R.drawable.camera_chat_icon

    private var addPetInterface: AddPetInterface? = null

    private var selectedTabColor = colorPrimary
    private var unSelectedTabColor = colorBlack
    private var isFromReactSdk = false

    /**
     * Example: `Configuration().setOption(Options.ChatOnly).themeColor("#123456")` sets both on
     * one instance.
     */
    fun setOption(option: Options): Configuration {
        this.option = option
        return this
    }

    /**
     * The caller's list object is kept, not copied, so later changes to it show up here.
     */
    fun setPetList(petList: ArrayList<PetWrapper>): Configuration {
        this.petList = petList
        return this
    }

    /**
     * The string is not checked here; a bad value fails only when `getPrimaryColor` parses it.
     */
    fun themeColor(primaryColor: String): Configuration {
        this.primaryColor = primaryColor
        return this
    }

    fun floatingButton(createChatIcon: Int): Configuration {
        this.createChatIcon = createChatIcon
        return this
    }

    /**
     * Pass Color In Integer-Type
     * Example :
     * color value = Color.parseColor(primaryColor)
     */
    fun floatingButtonColor(floatingButtonColor: Int): Configuration {
        this.floatingButtonColor = floatingButtonColor
        return this
    }

    fun floatingButtonChat(chatIcon: Int): Configuration {
        this.chatIcon = chatIcon
        return this
    }

    fun floatingButtonVideoCall(videoCallIcon: Int): Configuration {
        this.videoCallIcon = videoCallIcon
        return this
    }

    /**
     * Both bubble colors are set in one call.
     */
    fun chatBackgroundColor(senderBackgroundColor: String, receiverBackgroundColor: String): Configuration {
        this.senderBackgroundColor = senderBackgroundColor
        this.receiverBackgroundColor = receiverBackgroundColor
        return this
    }

    fun chatTextColor(senderTextColor: String, receiverTextColor: String): Configuration {
        this.senderTextColor = senderTextColor
        this.receiverTextColor = receiverTextColor
        return this
    }

    fun chatSendButtonConfig(sendIconImage: Int): Configuration {
        this.sendIconImage = sendIconImage
        return this
    }

    fun chatAttachmentConfig(attachmentIconImage: Int): Configuration {
        this.attachmentIconImage = attachmentIconImage
        return this
    }

    fun setTabSelectedColor(selectedTabColor: String): Configuration {
        this.selectedTabColor = selectedTabColor
        return this
    }

    fun setTabUnSelectedColor(unSelectedTabColor: String): Configuration {
        this.unSelectedTabColor = unSelectedTabColor
        return this
    }

    fun setIsFromReactSdk(isFromReactSdk: Boolean): Configuration {
        this.isFromReactSdk = isFromReactSdk
        return this
    }

    internal fun getOption(): Options {
        return option
    }

    internal fun getPrimaryColor(): Int {
        // `parseColor` throws `IllegalArgumentException` for an unknown color, for example
        // "FF8B00" without the '#'.
        return Color.parseColor(primaryColor)
    }

    /**
     * This has the same name as the public setter; the version without a parameter reads the
     * value.
     */
    internal fun floatingButtonColor(): Int {
        return floatingButtonColor
    }

    internal fun getFloatingButton(): Int {
        return createChatIcon
    }

    internal fun getChatFloatingButton(): Int {
        return chatIcon
    }

    internal fun getVideoCallFloatingButton(): Int {
        return videoCallIcon
    }

    /**
     * This returns the stored list itself.
     */
    internal fun getPetList(): ArrayList<PetWrapper> {
        return petList
    }

    internal fun getSendButton(): Int {
        return sendIconImage
    }

    internal fun getAttachmentButton(): Int {
        return attachmentIconImage
    }

    internal fun getSenderBackgroundColor(): Int {
        return Color.parseColor(senderBackgroundColor)
    }

    internal fun getReceiverBackgroundColor(): Int {
        return Color.parseColor(receiverBackgroundColor)
    }

    internal fun getSenderTextColor(): Int {
        return Color.parseColor(senderTextColor)
    }

    internal fun getReceiverTextColor(): Int {
        return Color.parseColor(receiverTextColor)
    }

    internal fun getAddPetInterface(): AddPetInterface? {
        return addPetInterface
    }

    /**
     * Declared nullable, though `parseColor` returns a value or throws.
     */
    internal fun getTabSelectedColor(): Int? {
        return Color.parseColor(selectedTabColor)
    }

    internal fun getTabUnSelectedColor(): Int? {
        return Color.parseColor(unSelectedTabColor)
    }

    internal fun getIsFromReactSdk(): Boolean? {
        return isFromReactSdk
    }
}
