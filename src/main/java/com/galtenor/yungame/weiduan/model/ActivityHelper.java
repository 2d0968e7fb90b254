/*
 * Turns requests from the remote side into local Android actions: starting an Activity from an
 * action, URI, MIME type and JSON extras, and posting or cancelling system notifications described
 * by JSON strings. Both methods are static and share no state, apart from the notification id
 * constant. startActivityFromUri picks one of three ways to build an Intent, or builds none.
 * showNotifications parses one JSON object per entry and either cancels or posts a notification
 * keyed by that entry's "key".
 */
package com.galtenor.yungame.weiduan.model;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.yungame.R;
import com.galtenor.yungame.weiduan.flags.GlobalFlags;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微端客户端主界面相关辅助接口工具类
 */
public class ActivityHelper {

    /**
     * 根据远端请求启动新Activity页面
     * @param context 当前Activity上下文
     * @param action Intent action，如 Intent.ACTION_INSERT、Intent.ACTION_VIEW
     * @param uri Intent数据URI
     * @param type MIME类型
     * @param json extra参数
     */
    public static void startActivityFromUri(Context context, String action, String uri, String type, String json) {
        if (GlobalFlags.enabled)
            Log.i("lbclda:YunActivity", "onStartActivityUri(action=" + action + ", uri=" + uri + ", type=" + type + ", extraArgs=" + json + ")");

        // uriScheme stays null when uri is empty, so the SMS branch below can only match a
        // non-empty uri whose scheme is sms or smsto; for example "smsto:123" yields "smsto".
        String uriScheme = null;
        if (!TextUtils.isEmpty(uri)) {
            uriScheme = Uri.parse(uri).getScheme();
        }

        Intent intent = null;
        // The branches are tried in order: insert or edit, then view or sendto with an SMS scheme,
        // then any other non-empty action with a non-empty uri. ACTION_VIEW with an "http" uri
        // therefore falls to the last branch and gets no extras.
        if (Intent.ACTION_INSERT.equals(action) ||
                Intent.ACTION_INSERT_OR_EDIT.equals(action)) {
            // Handle ACTION_INSERT or ACTION_INSERT_OR_EDIT.
            intent = new Intent(action);
            // setDataAndType is used when both are present because, on Intent, setData clears a
            // previously set type and setType clears previously set data. Calling them one after
            // the other would keep only the second.
            if (!TextUtils.isEmpty(uri) && !TextUtils.isEmpty(type)) {
                intent.setDataAndType(Uri.parse(uri), type);
            } else if (!TextUtils.isEmpty(uri)) {
                intent.setData(Uri.parse(uri));
            } else if (!TextUtils.isEmpty(type)) {
                intent.setType(type);
            }

            // The bundle is attached even when json is empty or unparsable. In that case the
            // Intent simply carries no extras.
            Bundle bundle = new Bundle();
            if (!TextUtils.isEmpty(json)) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(json);
                } catch (JSONException ex) {
                    Log.w("lbclda:YunActivity", "failed to create JSONObject from string:" + json + " :" + ex.toString());
                }

                if (jsonObject != null) {
                    try {
                        // A JSONException anywhere in this try stops the rest of the parsing.
                        // Extras already put stay in the bundle; for example, a bad "data" row
                        // keeps "phone" and "name" but drops the whole "data" list.
                        if (jsonObject.has("phone"))
                            bundle.putString("phone", jsonObject.getString("phone"));
                        if (jsonObject.has("name"))
                            bundle.putString("name", jsonObject.getString("name"));
                        if (jsonObject.has("data")) {
                            // Convert each data row into ContentValues.
                            JSONArray dataArray = jsonObject.getJSONArray("data");
                            ArrayList<ContentValues> dataList = new ArrayList<>();
                            // One ContentValues is added per array element, even an empty one when
                            // the element has no "mValues". The list length therefore always
                            // matches the array length. A null element makes getJSONObject throw,
                            // which ends the loop through the catch below.
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject item = dataArray.getJSONObject(i);
                                ContentValues values = new ContentValues();
                                if (item != null && item.has("mValues")) {
                                    JSONObject valuesJson = item.getJSONObject("mValues");
                                    if (valuesJson.has("data1"))
                                        values.put("data1", valuesJson.getString("data1"));
                                    if (valuesJson.has("data2"))
                                        values.put("data2", Integer.valueOf(valuesJson.getInt("data2")));
                                    if (valuesJson.has("mimetype"))
                                        values.put("mimetype", valuesJson.getString("mimetype"));
                                    if (valuesJson.has("data4"))
                                        values.put("data4", valuesJson.getString("data4"));
                                }
                                dataList.add(values);
                            }
                            bundle.putParcelableArrayList("data", dataList);
                        }
                    } catch (JSONException ex) {
                        Log.e("lbclda:YunActivity", "failed to parse JSON args:" + ex.toString());
                    }
                }
            }

            // Sets the optional extras for this intent.  Replaces any existing extras
            // that had been set, clearing to null if bundle is null.
            intent.putExtras(bundle);
        } else if ((Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SENDTO.equals(action))
                && ("sms".equals(uriScheme) || "smsto".equals(uriScheme))) {
            // Handle ACTION_VIEW or ACTION_SENDTO SMS.
            intent = new Intent(action);
            if (!TextUtils.isEmpty(uri) && !TextUtils.isEmpty(type)) {
                intent.setDataAndType(Uri.parse(uri), type);
            } else if (!TextUtils.isEmpty(uri)) {
                intent.setData(Uri.parse(uri));
            } else if (!TextUtils.isEmpty(type)) {
                intent.setType(type);
            }

            Bundle bundle = new Bundle();
            if (!TextUtils.isEmpty(json)) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(json);
                } catch (JSONException ex) {
                    Log.w("lbclda:YunActivity", "failed to create JSONObject from string:" + json + " :" + ex.toString());
                }

                if (jsonObject != null) {
                    final String[] bundleExtras = new String[] {
                            "address", "sms_body", Intent.EXTRA_TEXT, Intent.EXTRA_EMAIL
                    };
                    // Each key has its own try, so a failure on one key does not skip the others.
                    // For example, {"address":"123","sms_body":"hi"} yields two string extras; the
                    // other two keys are absent and skipped.
                    for (String item : bundleExtras) {
                        try {
                            if (jsonObject.has(item))
                                bundle.putString(item, jsonObject.getString(item));
                        } catch (JSONException ex) {
                            Log.e("lbclda:YunActivity", "failed to parse JSON args:" + ex.toString());
                        }
                    }
                }
            }

            intent.putExtras(bundle);
        } else if (!TextUtils.isEmpty(action) && !TextUtils.isEmpty(uri)) {
            intent = new Intent(action);
            intent.setData(Uri.parse(uri));
        }

        // intent is still null when no branch matched, for example when the action is empty or the
        // uri is empty. In that case nothing is started.
        if (intent != null) {
            // NEW_TASK is needed when the context is not an Activity, since starting an Activity
            // from any other context without it fails.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Only ActivityNotFoundException is caught here. Any other exception from
            // startActivity reaches the caller.
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Log.w("lbclda:YunActivity", "failed to start remote activity request:" + ex.toString());
            }
        }
    }

    /**
     * 通过系统通知通道回调通知推送消息
     * @param context Activity上下文
     * @param mNotifyTick 开始推送时间
     * @param numNotifications 本次待推送的通知数量
     * @param controlArg 本次推送的功能参数，1表示取消通知
     * @param data 本次推送的数据内容
     */
    public static void showNotifications(Context context, long mNotifyTick, int numNotifications, int controlArg, String[] data) {
        // Entry i of data is handled only when i is below numNotifications. Each entry is
        // independent, so one bad entry only skips itself.
        NotificationManager notificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        for (int i = 0; i < numNotifications; i++) {
            String key, title, text, tick;
            // getString throws when a key is missing, so an entry must carry all four of key,
            // title, text and tick, even when it is only being cancelled.
            try {
                JSONObject json = new JSONObject(data[i]);

                key = json.getString("key");

                // Notification UI related.
                title = json.getString("title");
                text = json.getString("text");

                tick = json.getString("tick");
            } catch (Exception ex) {
                Log.e("lbclda:YunActivity", "Parse notification " + data[i] + " failed !", ex);
                continue;
            }

            if (TextUtils.isEmpty(key))
                continue;

            // Notifications are identified by the pair (key as tag, NOTIFY_ID). Cancelling with
            // controlArg 1 therefore removes the one posted earlier under the same key, and any
            // other controlArg posts.
            if (controlArg == 1) {
                // Only cancel the specified SystemNotification.
                notificationManager.cancel(key, NOTIFY_ID);
            } else {
                // Post the notification.
                Notification.Builder builder =
                        new Notification.Builder(context)
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setContentTitle(title)
                                .setContentText(text)
                                .setTicker(tick)
                                .setPriority(Notification.PRIORITY_DEFAULT)
                                .setAutoCancel(false);

                // Only play the notification sound when more than 5 seconds have passed since mNotifyTick.
                final long tryVibrate = System.currentTimeMillis() - mNotifyTick;
                // Worked example: with mNotifyTick set 3000 ms ago, tryVibrate is about 3000, so
                // the notification is posted silently. With mNotifyTick set 6000 ms ago,
                // DEFAULT_SOUND is added.
                if (tryVibrate > 5000) {
                    builder.setDefaults(Notification.DEFAULT_SOUND);
                }

                // Posting again with an existing key replaces that notification instead of adding
                // a second one, because the tag and id match.
                notificationManager.notify(key, NOTIFY_ID, builder.build());
            }
        }
    }

    /**
     * A single id is shared by every notification; the per-entry key tag is what tells them apart.
     */
    private static final int NOTIFY_ID = 0x123456;
}
