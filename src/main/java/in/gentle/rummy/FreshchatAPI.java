/*
 * Sets up Freshchat support chat with push, and ties the chat user to the game's user id so past
 * conversations can be restored. doStart initializes the SDK, registers two local broadcast
 * receivers that onTerminate unregisters, and hands the FCM token to Freshchat. When a restore id
 * arrives it is saved in shared preferences under "FreshChatId_" plus the user's last name, which
 * upDateUserInfo fills with the user id; setChatType reads that key to identify the same user
 * again.
 */
package in.gentle.rummy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cclua.LuaJ;

import com.freshchat.consumer.sdk.Freshchat;
import com.freshchat.consumer.sdk.FreshchatCallbackStatus;
import com.freshchat.consumer.sdk.FreshchatConfig;
import com.freshchat.consumer.sdk.FreshchatUser;
import com.freshchat.consumer.sdk.UnreadCountCallback;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;

public class FreshchatAPI {


    private static final String APP_KEY = "YOUR_FRESHCHAT_APP_KEY";
    private static final String APP_ID = "YOUR_FRESHCHAT_APP_ID";
    private static final boolean DEBUG = false;



    static public void doStart() {

        FreshchatConfig freshchatConfig = new FreshchatConfig(APP_ID, APP_KEY);
        freshchatConfig.setDomain("msdk.freshchat.com");
        freshchatConfig.setCameraCaptureEnabled(true);
        freshchatConfig.setGallerySelectionEnabled(true);
        freshchatConfig.setResponseExpectationEnabled(true);
        Freshchat.getInstance(Rummy.instance).init(freshchatConfig);

        registerBroadcastReceiver();
        // The token arrives asynchronously, so setPushToken runs only after init and only on
        // success; a failed fetch leaves no token set.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String token) {
                FreshchatAPI.setPushToken(token);
            }
        });
    }

    private static void registerBroadcastReceiver() {

        IntentFilter unreadCountChangeFilter = new IntentFilter("com.freshchat.consumer.sdk.MessageCountChanged");
        IntentFilter restoreIdFilter = new IntentFilter("com.freshchat.consumer.sdk.UserRestoreIdGenerated");

        LocalBroadcastManager.getInstance(Rummy.instance).registerReceiver(restoreIdReceiver, restoreIdFilter);
        LocalBroadcastManager.getInstance(Rummy.instance).registerReceiver(unreadCountChangeReceiver, unreadCountChangeFilter);
    }

    static BroadcastReceiver unreadCountChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Freshchat.getInstance(context).getUnreadCountAsync(new UnreadCountCallback() {
                @Override
                public void onResult(FreshchatCallbackStatus status, int count) {

                }
            });
        }
    };

    /**
     * Unregisters both receivers through the same LocalBroadcastManager used in
     * registerBroadcastReceiver.
     */
    static public void onTerminate() {
        LocalBroadcastManager.getInstance(Rummy.instance).unregisterReceiver(unreadCountChangeReceiver);
        LocalBroadcastManager.getInstance(Rummy.instance).unregisterReceiver(restoreIdReceiver);

    }


    static BroadcastReceiver restoreIdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FreshchatUser user = Freshchat.getInstance(context).getUser();
            final String restoreId = user.getRestoreId();
            // The last name holds the user id set by upDateUserInfo, so for user id 1234 the
            // restore id is saved under FreshChatId_1234, the key setChatType reads back.
            SharedPreferencesUtil.putString(Rummy.instance, "FreshChatId_" + user.getLastName(), restoreId);
            // The event is dispatched on the Cocos GL thread rather than the broadcast's thread.
            Rummy.instance.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    LuaJ.dispatchEvent("FRESCHAT_ID", restoreId);
                }
            });

        }
    };

    /**
     * Only non-empty name, user id, email and phone are applied, with area passed as the phone's
     * country code or null. flutter, if non-empty, must be a JSON object whose every key becomes a
     * user property, e.g. {"vip":3} sets vip to "3".
     */
    static public void upDateUserInfo(String name, String userId, String email, String phone, String area, String flutter) {
        FreshchatUser freshchatUser = Freshchat.getInstance(Rummy.instance).getUser();
        // 设置名
        if (null != name && !name.isEmpty()) {
            freshchatUser.setFirstName(name);
        }

        // 设置姓
        if (null != userId && !userId.isEmpty()) {
            freshchatUser.setLastName(userId);
        }
        // 设置电子邮箱
        if (null != email && !email.isEmpty()) {
            freshchatUser.setEmail(email);
        }

        // 设置手机号码
        if (null != phone && !phone.isEmpty()) {
            if (area != null) {
                freshchatUser.setPhone(area, phone);
            } else {
                freshchatUser.setPhone(null, phone);
            }
        }

        try {
            if (flutter != null && !flutter.isEmpty()) {
                JSONObject res = new JSONObject(flutter);
                JSONArray names = res.names();
                if (names != null) {
                    for (int i = 0; i < names.length(); ++i) {
                        String propertyName = names.getString(i);
                        String value = res.getString(propertyName);

                        Log.e(propertyName, value);
                        Freshchat.getInstance(Rummy.instance).setUserProperty(propertyName, value);
                    }
                }
            }
            // setUser runs only if the property loop finishes; any exception, such as malformed
            // JSON, is swallowed and the fields set above are not pushed.
            Freshchat.getInstance(Rummy.instance).setUser(freshchatUser);
        } catch (Exception e) {

        }
    }

    /**
     * Resets the chat user, then identifies userId with the restore id saved for it, or with null
     * when none is saved; exceptions are swallowed.
     */
    static public void setChatType(String userId) {
        try {
            // 清除数据
            resetUser();
            // 用户登陆
            // 恢复用户
            String restoreId = SharedPreferencesUtil.getString(Rummy.instance, "FreshChatId_" + userId, "");
            if (restoreId == null || restoreId.length() == 0) {
                Freshchat.getInstance(Rummy.instance).identifyUser(userId, null);
            } else {
                Freshchat.getInstance(Rummy.instance).identifyUser(userId, restoreId);
            }
        } catch (Exception exception) {

        }
    }


    static public void showChat(int type) {
        Freshchat.showConversations(Rummy.instance);
    }

    static public void resetUser() {
        Freshchat.resetUser(Rummy.instance);
    }


    static public void setPushToken(String token) {
        Freshchat.getInstance(Rummy.instance).setPushRegistrationToken(token);
    }

    static public void handleFcmMessage(RemoteMessage remoteMessage) {
        // Freshchat needs a context, so the message is dropped when no activity instance exists.
        if (Rummy.instance == null) {
            return;
        }
        Freshchat.handleFcmMessage(Rummy.instance, remoteMessage);
    }


    private static final String TAG = "FreshchatAPI";


}
