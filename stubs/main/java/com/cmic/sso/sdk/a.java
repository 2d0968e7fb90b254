package com.cmic.sso.sdk;

import com.cmic.sso.sdk.auth.TokenListener;

/**
 * Stand-in for China Mobile's quick-login SDK (sign-in service, not in this build): the
 * parameters of one token request.
 */
public class a {
    public String appId;
    public String appKey;
    public String traceId;
    public TokenListener listener;
}
