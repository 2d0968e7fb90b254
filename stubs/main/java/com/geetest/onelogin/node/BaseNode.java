package com.geetest.onelogin.node;

import com.geetest.onelogin.model.AuthRequest;
import com.geetest.onelogin.model.NodeState;

/**
 * Stand-in for the GeeTest OneLogin SDK's base of the node chain (sign-in service, not in this
 * build): the node's state and the pre-token checks that nodes share.
 */
public class BaseNode {
    protected volatile NodeState state = NodeState.EMPTY;

    boolean isPreTokenExpired(AuthRequest request) {
        return System.currentTimeMillis() >= request.getPreTokenExpiresAt();
    }

    /** Opens the request for a new result; a node may drive the same request again. */
    void markRequesting(AuthRequest request) {
        request.setCompleted(false);
    }
}
