/*
 * Forwards Firebase Cloud Messaging events to the Smartech SDK. Each refreshed token is set as the
 * device push token, and each incoming message's data map is logged and passed on in string form
 * to be handled as a push notification.
 */
package id.co.eldadex;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pritanor.android.Smartech;

import java.lang.ref.WeakReference;

public class SmartechMessagingService  extends FirebaseMessagingService{
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        // Here the service itself is the context, while onMessageReceived passes the application
        // context.
        Smartech.getInstance(new WeakReference<>(SmartechMessagingService.this)).setDevicePushToken(s);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i("message",remoteMessage.getData().toString());
        super.onMessageReceived(remoteMessage);
        Smartech.getInstance(new WeakReference<Context>(getApplicationContext())).handlePushNotification(remoteMessage.getData().toString());
    }
}
