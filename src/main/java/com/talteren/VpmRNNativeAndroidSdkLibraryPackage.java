/*
 * Hands React Native one native module, built on the React context it is given; no JavaScript
 * modules and no view managers are added, so the SDK offers JavaScript methods but no native
 * views.
 */
package com.talteren;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The React Native package a host registers: it creates the SDK's native module.
 */
public class VpmRNNativeAndroidSdkLibraryPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new list and a new module on each call.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new VpmRNNativeAndroidSdkLibraryModule(reactContext));
        return modules;
    }

    @Override
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
