/*
 * Replacement for the Freshchat SDK (com.freshchat.consumer.sdk), which no registry here serves:
 * the chat user as the device keeps it.
 */
package com.freshchat.consumer.sdk;

public class FreshchatUser {
    String firstName;
    String lastName;
    String email;
    String phoneCountryCode;
    String phone;
    String externalId;
    String restoreId;

    public FreshchatUser setFirstName(String firstName) {
        this.firstName = firstName;
        return this;
    }

    public FreshchatUser setLastName(String lastName) {
        this.lastName = lastName;
        return this;
    }

    public FreshchatUser setEmail(String email) {
        this.email = email;
        return this;
    }

    public FreshchatUser setPhone(String countryCode, String phone) {
        this.phoneCountryCode = countryCode;
        this.phone = phone;
        return this;
    }

    public String getRestoreId() {
        return restoreId;
    }

    public String getLastName() {
        return lastName;
    }
}
