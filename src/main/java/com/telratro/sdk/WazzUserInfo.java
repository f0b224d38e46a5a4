/*
 * Holds the user's advertising id in a volatile field, so an id set on one thread is seen by the
 * next send on another; it is null until set.
 */
package com.telratro.sdk;

/**
 * The user as the stats server knows them. The advertising id may arrive after Service.init, so
 * it is read again on every use.
 */
public class WazzUserInfo {
    private volatile String userAdvertisingId;

    public String getUserAdvertisingId() {
        return userAdvertisingId;
    }

    public void setUserAdvertisingId(String userAdvertisingId) {
        this.userAdvertisingId = userAdvertisingId;
    }
}
