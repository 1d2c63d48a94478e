/*
 * Registers the native modules Key and SmartechReactNativeModule with React Native, and no view
 * managers.
 */
package id.co.eldadex;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.pritanor.reactnative.SmartechReactNativeModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app's own native modules.
 */
public class MainPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // New module instances are built each time React Native asks, all bound to the given
        // context.
        return Arrays.<NativeModule>asList(new Key(reactContext), new SmartechReactNativeModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // An empty list, so the package adds no custom views.
        return Collections.emptyList();
    }
}
