/*
 * Sends CloudMessages to a remote package as broadcasts through a player session. Both send
 * methods block on a ConditionVariable until dispatchYunGameSessionChanged supplies a non-null
 * session, and they block again once the session is cleared. The message bundle becomes the extras
 * of an intent whose action is the remote package name plus ".CustomizeMessage". The session
 * receives that intent as a URI string.
 */
package com.galtenor.yungame.connection;

import android.content.Intent;
import android.os.ConditionVariable;

import com.galtenor.cloudapp.player.ZMCAPlayerController;

public class ClientMessageSender implements CloudMessageSender {

    private final ConditionVariable variable = new ConditionVariable();
    private String remotePkg;
    private ZMCAPlayerController.Session session;

    @Override
    public final boolean sendCloudMessage(CloudMessage message) {
        variable.block();
        Intent intent = new Intent(remotePkg + ".CustomizeMessage");
        intent.setPackage(remotePkg);
        intent.replaceExtras(message.toBundle());
        return onSendCloudMessage(intent);
    }

    protected boolean onSendCloudMessage(Intent intent) {
        variable.block();
        ZMCAPlayerController.Session session = this.session;
        return session != null && !session.sendBroadcast(intent.toUri(0));
    }

    public void dispatchYunGameSessionChanged(String pkgName, ZMCAPlayerController.Session session) {
        remotePkg = pkgName;
        this.session = session;

        if (session == null) {
            variable.close();
        } else {
            variable.open();
        }
    }
}
