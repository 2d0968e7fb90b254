package com.geetest.onelogin.checker;

/** Stand-in for the GeeTest OneLogin SDK's auth page modes (sign-in service, not in this build). */
public enum ThemeType {
    Normal, Advance
}
