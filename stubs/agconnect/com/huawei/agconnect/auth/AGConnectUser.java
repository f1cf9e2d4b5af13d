// Stand-in for Huawei AGConnect auth's user (see AGConnectAuth.java).
package com.huawei.agconnect.auth;

public class AGConnectUser {
    private final String uid;

    AGConnectUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
