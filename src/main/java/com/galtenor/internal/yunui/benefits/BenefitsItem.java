/*
 * Holds one benefit entry: its progress value, its type, a code, and a local state of closed,
 * opened or received. Both public constructors take the state from BenefitsHelper.getLocalState,
 * keyed by progress.
 */
package com.galtenor.internal.yunui.benefits;

import com.galtenor.internal.yunui.ui.BenefitsHelper;

import org.json.JSONObject;

public class BenefitsItem {
    /**
     * Made with the private constructor, so progress and type are 0, code is null and state is
     * STATE_CLOSED.
     */
    public static final BenefitsItem EMPTY = new BenefitsItem();
    public static final int TYPE_FIXED = 1;
    public static final int TYPE_UNIQUE = 2;
    public static final int TYPE_CUSTOM = 3;
    public static final int TYPE_DONE = 4;

    public static final int STATE_CLOSED = 0;
    public static final int STATE_OPENED = 1;
    public static final int STATE_RECEIVED = 2;

    /**
     * Marked transient, so Java serialization leaves it out.
     */
    private transient int state = STATE_CLOSED;
    public int progress;
    /**
     * 见{@link #TYPE_FIXED}、{@link #TYPE_UNIQUE}、{@link #TYPE_CUSTOM}、{@link #TYPE_DONE}
     */
    public int type;
    /**
     * 兑换码
     */
    public String code;

    private BenefitsItem() {
    }

    public BenefitsItem(int progress, int type, String code) {
        this.progress = progress;
        this.type = type;
        this.code = code;
        state = BenefitsHelper.getLocalState(this.progress);
    }

    public BenefitsItem(JSONObject object) {
        // Missing keys give 0 for type and progress and an empty string for code.
        this.type = object.optInt("type");
        this.code = object.optString("code");
        this.progress = object.optInt("progress");
        state = BenefitsHelper.getLocalState(this.progress);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        // Setting the state it already has changes nothing.
        if (this.state == state) return;
        this.state = state;
    }

    @Override
    public String toString() {
        return "BenefitsItem{" +
                "progress=" + progress +
                ", type=" + type +
                ", state=" + state +
                ", code='" + code + '\'' +
                '}';
    }
}
