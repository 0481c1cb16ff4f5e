package in.gentle.rummy;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Keeps the latest push token for MyApplication and hands pushed messages to Freshchat.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public static String token = null;

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        token = s;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        FreshchatAPI.handleFcmMessage(remoteMessage);
    }
}
