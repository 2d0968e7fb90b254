/*
 * One message exchanged between the two ends. It carries a uuid token, text, a send counter, a
 * combined mode-and-type code and optional extras. It converts to and from JSON (toMessage and the
 * JSONObject constructor) and Bundle (toBundle and the Bundle constructor) under the "_wd_" keys.
 * A reply keeps the original's token and type with MODE_REPLY so the sender can match it.
 * dispatchResult then pushes the reply into the original's result Observable. reply() needs an
 * attached CloudMessenger; the other overload takes the messenger as an argument instead.
 */
package com.galtenor.yungame.connection;

import android.os.Bundle;

import com.galtenor.yungame.connection.observable.Observable;
import com.galtenor.yungame.util.BundleCompat;

import java.util.UUID;

import org.json.JSONObject;

public final class CloudMessage {
    public static final int TYPE_CUSTOM = 0x03;
    public static final int TYPE_LOGIN = 0x04;
    public static final int TYPE_PAY = 0x05;

    public static final int MODE_ASYNC = 0;
    /**
     * Mode values sit at bit 24 and above, so they do not overlap the type values 0x00 to 0x05
     * held in the low bits.
     */
    public static final int MODE_RESULT = 0x02 << 24;
    public static final int MODE_SEND = 0x01 << 24;
    public static final int MODE_REPLY = 0x03 << 24;

    static final int TYPE_INIT = 0x00;
    static final int TYPE_SYSTEM = 0x02;

    private CloudMessenger messenger;
    private final String message;
    private final String uuid;
    private final Bundle extras;
    private final int mode;
    private final int type;

    private final Observable<CloudMessage> result = new Observable<>();
    /**
     * Written as "_wd_id". Only toMessage increments it, and CloudMessengerImpl.resendMessage
     * stops sending once it exceeds 3.
     */
    private int count;

    /**
     * Missing keys fall back to the opt defaults: an empty string for uuid and message, and 0 for
     * the counter and the combined code.
     */
    public CloudMessage(JSONObject jsonObject) {
        uuid = jsonObject.optString("_wd_uuid");
        message = jsonObject.optString("_wd_msg");
        count = jsonObject.optInt("_wd_id");
        int modeAndType = jsonObject.optInt("_wd_type");
        mode = Util.getMode(modeAndType);
        type = Util.getType(modeAndType);
        extras = BundleCompat.parseExtraMessage(jsonObject.optJSONObject("_wd_data"));
    }

    public CloudMessage(Bundle bundle) {
        uuid = bundle.getString("_wd_uuid");
        message = bundle.getString("_wd_msg");
        count = bundle.getInt("_wd_id");
        int modeAndType = bundle.getInt("_wd_type");
        this.mode = Util.getMode(modeAndType);
        this.type = Util.getType(modeAndType);
        extras = bundle.getBundle("_wd_data");
    }

    CloudMessage(String message, Bundle bundle) {
        this(message, bundle, TYPE_CUSTOM, MODE_SEND);
    }

    /**
     * Every outgoing message gets a fresh random UUID as its token, and the counter starts at 0.
     */
    CloudMessage(String message, Bundle bundle, int type, int mode) {
        this.type = type;
        this.mode = mode;
        this.message = message;
        this.uuid = UUID.randomUUID().toString();
        this.extras = bundle;
    }

    /**
     * Builds a reply that keeps the original's token and type, so CloudMessengerImpl.onReply can
     * find the pending original by token.
     */
    private CloudMessage(CloudMessage cloudMessage, String message, Bundle bundle) {
        this.uuid = cloudMessage.uuid;
        this.message = message;
        this.count = 0;
        this.extras = bundle;
        this.mode = MODE_REPLY;
        this.type = cloudMessage.type;
    }

    public boolean isResult() {
        return mode == MODE_RESULT;
    }

    public boolean isReply() {
        return MODE_REPLY == mode;
    }

    int getCount() {
        return count;
    }

    public int type() {
        return type;
    }

    public int mode() {
        return mode;
    }

    public String message() {
        return message;
    }

    public String token() {
        return uuid;
    }

    void dispatchResult(CloudMessage cloudMessage) {
        result.setValue(cloudMessage);
    }

    public Bundle getExtras() {
        // Returns a shallow copy, so keys the caller adds or removes do not change this message's
        // stored extras.
        return extras != null ? new Bundle(extras): null;
    }

    /**
     * The messenger is attached by CloudMessenger.dispatchCloudMessage for incoming result-mode
     * and send-mode messages.
     */
    public void reply(String message, Bundle bundle) {
        if (messenger == null) {
            throw new RuntimeException("not response message");
        }
        CloudMessage reply = new CloudMessage(this, message,
                bundle);
        messenger.sendCloudMessage(reply);
    }

    public void reply(CloudMessenger messenger, String message, Bundle bundle) {
        if (messenger == null) {
            throw new RuntimeException("not response message");
        }
        CloudMessage reply = new CloudMessage(this, message,
                bundle);
        messenger.sendCloudMessage(reply);
    }

    Observable<CloudMessage> result() {
        return result;
    }

    /**
     * Pre-increments the counter, so the first call writes "_wd_id" 1 and the next writes 2.
     * Returns null if building the JSON fails.
     */
    public final String toMessage() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("_wd_uuid", uuid);
            jsonObject.put("_wd_msg", message);
            jsonObject.put("_wd_id", ++count);
            jsonObject.put("_wd_type", Util.makeMeasureSpec(type, mode));
            if (extras != null) {
                jsonObject.put("_wd_data", BundleCompat.toExtraMessage(extras));
            }
            return jsonObject.toString();
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Unlike toMessage, writes the counter without incrementing it and stores the extras bundle
     * itself rather than a copy.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("_wd_uuid", uuid);
        bundle.putString("_wd_msg", message);
        bundle.putInt("_wd_id", count);
        bundle.putInt("_wd_type", Util.makeMeasureSpec(type, mode));

        if (extras != null) {
            bundle.putBundle("_wd_data", extras);
        }

        return bundle;
    }

    public void attachCloudMessenger(CloudMessenger cloudMessenger) {
        this.messenger = cloudMessenger;
    }

    @Override
    public String toString() {
        return "CloudMessage{" +
                "uuid='" + uuid + '\'' +
                ", message='" + message + '\'' +
                ", count=" + count +
                ", result=" + result +
                ", extra=" + extras +
                ", mode=" + mode +
                ", type=" + type +
                '}';
    }
}
