package com.geetest.onelogin.checker;

/** Stand-in for the GeeTest OneLogin SDK's checks for the Advance theme (sign-in service, not in this build). */
public class AdvanceChecker extends TokenPreChecker {
}
