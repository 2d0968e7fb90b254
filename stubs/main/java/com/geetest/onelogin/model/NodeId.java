package com.geetest.onelogin.model;

/** Stand-in for the GeeTest OneLogin SDK's node ids (sign-in service, not in this build). */
public enum NodeId {
    OPEN_AUTH(1), REQUEST_TOKEN(2);

    public final int value;

    NodeId(int value) {
        this.value = value;
    }
}
