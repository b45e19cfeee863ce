/*
 * Registers only a view with React Native: createNativeModules returns an empty list, and each
 * createViewManagers call returns a list holding one newly built TurbolinksViewManager.
 */
package com.garvevan.turbolinks;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers TurbolinksViewManager with React Native.
 */
public class TurbolinksPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.singletonList(new TurbolinksViewManager());
    }
}
