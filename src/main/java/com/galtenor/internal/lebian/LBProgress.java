/*
 * Holds one progress snapshot: a percentage together with the handled and total counts it was
 * computed from.
 */
package com.galtenor.internal.lebian;

public class LBProgress {
    public int progress;
    public long handled;
    public long total;

    public LBProgress() {}

    public LBProgress(int progress, long handled, long total) {
        this.progress = progress;
        this.handled = handled;
        this.total = total;
    }
}
