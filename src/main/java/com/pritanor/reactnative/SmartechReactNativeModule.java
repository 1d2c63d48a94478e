/*
 * init stores the deep link from a launch intent in a static field. The React Native module named
 * SmartechReactNative hands that link to JS through the getDeepLinkUrl callback.
 */
package com.pritanor.reactnative;

import android.content.Intent;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.pritanor.android.notification.SMTPNActionReceiver;

/**
 * Gives the JS side the deep link of the notification that opened the app.
 */
public class SmartechReactNativeModule extends ReactContextBaseJavaModule {
    /**
     * Static, so init can run before any module instance exists and every instance sees the same
     * value.
     */
    private static String deepLink;

    public SmartechReactNativeModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // The name JS code uses to find this module.
        return "SmartechReactNative";
    }

    /**
     * Keeps the deep link of the intent that opened the app; one without a deep link leaves none.
     */
    public static void init(Intent intent) {
        // A null intent clears the stored link as well.
        deepLink = intent == null ? null : intent.getStringExtra(SMTPNActionReceiver.EXTRA_DEEPLINK);
    }

    @ReactMethod
    public void getDeepLinkUrl(Callback callback) {
        // Passes null when init has not run or found no deep link. The value is not cleared after
        // reading.
        callback.invoke(deepLink);
    }
}
