/*
 * Outgoing transport. A false result makes CloudMessengerImpl try to resend the message.
 */
package com.galtenor.yungame.connection;

public interface CloudMessageSender {
    boolean sendCloudMessage(CloudMessage cloudMessage);
}
