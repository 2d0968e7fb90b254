package com.cmic.sso.sdk.auth;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for China Mobile's token gateway (sign-in service, not in this build): issues the
 * token for one request of an app.
 */
public class a {
    public String issueToken(com.cmic.sso.sdk.a params) {
        String request = params.appId + ":" + params.appKey + ":" + params.traceId;
        return UUID.nameUUIDFromBytes(request.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }
}
