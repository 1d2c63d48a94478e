/*
 * Hosts the React Native app: the activity renders the JavaScript component registered as
 * "Danamas" and, when created, passes its launch intent to the Smartech React Native module.
 */
package id.co.eldadex;

import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.pritanor.reactnative.SmartechReactNativeModule;

public class MainActivity extends ReactActivity {

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "Danamas";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    SmartechReactNativeModule.init(getIntent());
  }

}
