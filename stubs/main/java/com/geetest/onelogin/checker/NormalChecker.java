package com.geetest.onelogin.checker;

/** Stand-in for the GeeTest OneLogin SDK's checks for the Normal theme (sign-in service, not in this build). */
public class NormalChecker extends TokenPreChecker {
}
