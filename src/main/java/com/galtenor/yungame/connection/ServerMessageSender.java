/*
 * Sends a CloudMessage to other components as a broadcast, and holds the action and extra-key
 * strings that LocalMessageReceiver listens for.
 */
package com.galtenor.yungame.connection;

import android.content.Context;
import android.content.Intent;

public class ServerMessageSender implements CloudMessageSender {
    public static String DOCKER_HELPER_APP_EVENT_REPORT_MSG_ACTION = "android.intent.action.docker.HELPER_REPORT_MSG";
    public static String DOCKER_HELPER_APP_EVENT_REPORT_MSG_REPORT = "msg_reporter";
    public static String DOCKER_HELPER_APP_EVENT_REPORT_MSG_TITLE = "msg_title";
    public static String DOCKER_HELPER_APP_EVENT_REPORT_MSG_CONTENT = "msg_content";

    /**
     * Each direction action is the report action with a suffix added, so it is a separate action
     * that a filter for the report action alone does not match.
     */
    public static String LOCAL_CLIENT_TO_SERVER = DOCKER_HELPER_APP_EVENT_REPORT_MSG_ACTION + ".lbclda.client";
    public static String LOCAL_SERVER_TO_CLIENT = DOCKER_HELPER_APP_EVENT_REPORT_MSG_ACTION + ".lbclda.server";

    private final Context context;

    public ServerMessageSender(Context context) {
        this.context = context;
    }

    @Override
    public boolean sendCloudMessage(CloudMessage message) {
        Intent intent = new Intent(DOCKER_HELPER_APP_EVENT_REPORT_MSG_ACTION);
        // Extras are replaced first, so the three fixed keys put in afterwards override any
        // same-named entries from the message bundle.
        intent.replaceExtras(message.toBundle());
        intent.putExtra(DOCKER_HELPER_APP_EVENT_REPORT_MSG_REPORT, context.getPackageName());
        intent.putExtra(DOCKER_HELPER_APP_EVENT_REPORT_MSG_TITLE, "yun_customize_title");
        intent.putExtra(DOCKER_HELPER_APP_EVENT_REPORT_MSG_CONTENT, message.toMessage());
        context.sendBroadcast(intent);
        // Returns true once the broadcast is handed off; delivery is not checked.
        return true;
    }
}
