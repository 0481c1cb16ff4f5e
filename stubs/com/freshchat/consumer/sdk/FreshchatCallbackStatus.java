/*
 * Replacement for the Freshchat SDK (com.freshchat.consumer.sdk), which no registry here serves:
 * the outcome of an asynchronous call.
 */
package com.freshchat.consumer.sdk;

public enum FreshchatCallbackStatus {
    STATUS_SUCCESS,
    STATUS_ERROR
}
