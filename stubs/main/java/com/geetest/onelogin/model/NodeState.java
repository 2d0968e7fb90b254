package com.geetest.onelogin.model;

/** Stand-in for the GeeTest OneLogin SDK's node states (sign-in service, not in this build). */
public enum NodeState {
    EMPTY(0, "empty"), RUNNING(1, "running"), SUCCESS(2, "success"), FAILURE(3, "failure");

    public final int value;
    public final String name;

    NodeState(int value, String name) {
        this.value = value;
        this.name = name;
    }
}
