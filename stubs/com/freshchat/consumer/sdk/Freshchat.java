/*
 * Replacement for the Freshchat SDK (com.freshchat.consumer.sdk), which no registry here serves,
 * written from this app's calls. It keeps what the device side does: the user and its properties,
 * and restore ids. identifyUser with no restore id makes a new one and announces it with the local
 * broadcast ACTION_USER_RESTORE_ID_GENERATED; with one, it restores that id. The conversation
 * screen and pushed messages need the chat service, which can't be had here: they only log.
 */
package com.freshchat.consumer.sdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Freshchat {
    public static final String ACTION_USER_RESTORE_ID_GENERATED = "com.freshchat.consumer.sdk.UserRestoreIdGenerated";
    private static final String TAG = "Freshchat";
    private static Freshchat instance;

    private final Context context;
    private FreshchatConfig config;
    private FreshchatUser user = new FreshchatUser();
    private final Map<String, String> userProperties = new HashMap<>();
    private String pushToken;

    private Freshchat(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized Freshchat getInstance(Context context) {
        if (instance == null) {
            instance = new Freshchat(context);
        }
        return instance;
    }

    public void init(FreshchatConfig config) {
        this.config = config;
    }

    public FreshchatUser getUser() {
        return user;
    }

    public Freshchat setUser(FreshchatUser user) {
        this.user = user;
        return this;
    }

    public Freshchat setUserProperty(String key, String value) {
        userProperties.put(key, value);
        return this;
    }

    public void identifyUser(String externalId, String restoreId) {
        user.externalId = externalId;
        if (restoreId != null && !restoreId.isEmpty()) {
            user.restoreId = restoreId;
            return;
        }
        user.restoreId = UUID.randomUUID().toString();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_USER_RESTORE_ID_GENERATED));
    }

    public void getUnreadCountAsync(UnreadCountCallback callback) {
        // Messages come only from the chat service; none has arrived.
        callback.onResult(FreshchatCallbackStatus.STATUS_SUCCESS, 0);
    }

    public void setPushRegistrationToken(String token) {
        pushToken = token;
    }

    public static void showConversations(Context context) {
        Log.i(TAG, "showConversations: the chat service is not available here");
    }

    public static void resetUser(Context context) {
        Freshchat freshchat = getInstance(context);
        freshchat.user = new FreshchatUser();
        freshchat.userProperties.clear();
    }

    public static void handleFcmMessage(Context context, RemoteMessage message) {
        Log.i(TAG, "handleFcmMessage: the chat service is not available here");
    }
}
