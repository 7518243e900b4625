/*
 * Exposes a React Native bridge module through which JavaScript sets up and opens the vet chat
 * client. Most methods change one Configuration object made in the constructor: chat or video
 * options, colors, icons and pets. initializeChat and openChatScreen pass user details to
 * VetsChatClient, and openChat and openChatScreen also hand it that configuration, so the setters
 * must run before those calls to take effect. Calls that need an activity do nothing when none is
 * current, and no method sends a result back to JavaScript.
 */
package com.talteren;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import invision.app.invision.helper.Configuration;
import invision.app.invision.helper.Environment;
import invision.app.invision.helper.Options;
import invision.app.invision.helper.VetsChatClient;
import invision.app.invision.model.PetWrapper;

import io.realm.Realm;

import java.util.ArrayList;

public class VpmRNNativeAndroidSdkLibraryModule extends ReactContextBaseJavaModule {

    private final ReactApplicationContext reactContext;
    /**
     * Pets collected by addPet; openChat swaps in a new empty list, so addPet calls after it start
     * a new list.
     */
    ArrayList<PetWrapper> petWrapperList;

    /**
     * Made once per module instance and changed in place by every setter, so its values carry over
     * across repeated opens.
     */
    private Configuration configuration;
    /**
     * Written only by initializeChat and read only there when it is passed to initialize.
     */
    private Environment environment;

    public VpmRNNativeAndroidSdkLibraryModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        petWrapperList = new ArrayList<>();
        configuration = new Configuration();
    }

    @Override
    public String getName() {
        return "VpmRNNativeAndroidSdkModule";
    }

    @ReactMethod
    private void initializeChat(String firstName, String lastName, String email, String udid, String deviceToken, String apiKey,String environmentValue) {
        // With no current activity the call is dropped without any error, because the client calls
        // take the activity as an argument.
        if (getCurrentActivity() != null) {
            // Realm.init runs before the client is used, here and in openChatScreen, so it is in
            // place whichever entry point JavaScript calls first.
            Realm.init(getReactApplicationContext());
            Log.d("VetsChatClientInit", apiKey);
            // Matching ignores case, so "LOCAL" gives Local and "Production" gives Production,
            // while any other text, such as "staging", falls through to Development.
            if (environmentValue.equalsIgnoreCase("local")) {
                environment = Environment.Local;
            } else if (environmentValue.equalsIgnoreCase("production")) {
                environment = Environment.Production;
            } else {
                environment = Environment.Development;
            }
            VetsChatClient.Companion.initialize(firstName, lastName, email, udid, deviceToken, apiKey,environment,getCurrentActivity());
        }
    }

    @ReactMethod
    private void openChatScreen(String firstName, String lastName, String email, String udid, String deviceToken, String apiKey,String channelSid) {
        if (getCurrentActivity() != null) {
            Realm.init(getReactApplicationContext());
            Log.d("VetsChatScreenInit", apiKey);
            // No environment is passed here; the configuration carries whatever options, colors
            // and pets the setters have stored so far.
            VetsChatClient.Companion.openChatActivity(firstName, lastName, email, udid, deviceToken, apiKey, getCurrentActivity(), channelSid, configuration,getCurrentActivity());
        }
    }

    @ReactMethod
    public void addPet(int petId,
                       String petName,
                       String petBreed,
                       String petAge,
                       String petGender,
                       String petColor,
                       String petImage,
                       String petSpecialNeeds) {
        petWrapperList.add(new PetWrapper(petId, petName, petBreed, petAge, petGender, petColor, petImage, petSpecialNeeds));
        // The accumulated list, not just the new pet, is handed to configuration, so after adding
        // pets 1 and 2 it holds both.
        configuration.setPetList(petWrapperList);
    }

    @ReactMethod
    public void openChat() {
        if (getCurrentActivity() != null) {
            // Start a fresh list for pets added after this chat is opened
            petWrapperList = new ArrayList<>();
            // Configuration's pet list is not reset here; only petWrapperList was replaced above.
            configuration.setIsFromReactSdk(true);
            VetsChatClient.Companion.communication(configuration, getCurrentActivity());
        }
    }

    @ReactMethod
    private void setOption(String option) {
        // The checks are independent but at most one can match; any other string, such as "audio",
        // leaves the previous option in place.
        if (option.equalsIgnoreCase("chat")) {
            configuration.setOption(Options.ChatOnly);
        }
        if (option.equalsIgnoreCase("video")) {
            configuration.setOption(Options.VideoOnly);
        }
        if (option.equalsIgnoreCase("both")) {
            configuration.setOption(Options.Both);
        }
    }

    @ReactMethod
    private void setPrimaryColor(String code) {
        // One code sets both the theme color and the selected tab color.
        configuration.themeColor(code);
        configuration.setTabSelectedColor(code);
    }

    @ReactMethod
    private void setSenderAndReceiverBackgroundColor(String sender, String receiver) {
        configuration.chatBackgroundColor(sender, receiver);
    }

    @ReactMethod
    private void setSenderReceiverChatTextColor(String sender, String receiver) {
        configuration.chatTextColor(sender, receiver);
    }

    @ReactMethod
    private void setAttachmentIconImage(Integer paperClip) {
        configuration.chatAttachmentConfig(paperClip);
    }

    @ReactMethod
    private void setChatIcon(Integer chatIcon) {
        configuration.floatingButtonChat(chatIcon);
    }

    @ReactMethod
    private void setCreateChatIcon(Integer chatAttachment) {
        configuration.floatingButton(chatAttachment);
    }

    @ReactMethod
    private void setSendIconImage(Integer sendIcon) {
        configuration.chatSendButtonConfig(sendIcon);
    }

    @ReactMethod
    private void setVideoCallIcon(Integer videoCall) {
        configuration.floatingButtonVideoCall(videoCall);
    }

    @ReactMethod
    private void setPetList(ReadableArray petList) {
        // The bridge hands JavaScript's array over as maps keyed like PetWrapper's fields. Only
        // configuration's list is replaced, not petWrapperList, so a later addPet sets
        // configuration back to that list plus the new pet.
        ArrayList<PetWrapper> pets = new ArrayList<>();
        // An empty array leaves configuration with an empty pet list.
        for (int i = 0; i < petList.size(); i++) {
            ReadableMap pet = petList.getMap(i);
            // Only id is read without a presence check; every text field goes through text so a
            // missing key becomes null.
            pets.add(new PetWrapper(pet.getInt("id"), text(pet, "name"), text(pet, "breed"), text(pet, "species"),
                    text(pet, "age"), text(pet, "sex"), text(pet, "sex_type"), text(pet, "profile")));
        }
        configuration.setPetList(pets);
    }

    private static String text(ReadableMap pet, String key) {
        // Absent keys and JavaScript nulls both become null instead of reaching getString.
        return pet.hasKey(key) && !pet.isNull(key) ? pet.getString(key) : null;
    }

}
