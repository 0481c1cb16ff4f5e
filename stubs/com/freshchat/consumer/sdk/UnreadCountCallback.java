/*
 * Replacement for the Freshchat SDK (com.freshchat.consumer.sdk), which no registry here serves:
 * the answer to getUnreadCountAsync.
 */
package com.freshchat.consumer.sdk;

public interface UnreadCountCallback {
    void onResult(FreshchatCallbackStatus status, int count);
}
