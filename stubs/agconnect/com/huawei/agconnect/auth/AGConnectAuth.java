// Stand-in for Huawei AGConnect auth, a sign-in service that is not served here: it keeps
// the signed-in user for the life of the process, with a new uid for each sign-in.
package com.huawei.agconnect.auth;

import java.util.UUID;

public class AGConnectAuth {
    private static final AGConnectAuth INSTANCE = new AGConnectAuth();
    private AGConnectUser currentUser;

    public static AGConnectAuth getInstance() {
        return INSTANCE;
    }

    public AGConnectUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Sets the user at once, unlike AGConnect, which returns an asynchronous Task.
     */
    public AGConnectUser signInAnonymously() {
        currentUser = new AGConnectUser(UUID.randomUUID().toString());
        return currentUser;
    }
}
