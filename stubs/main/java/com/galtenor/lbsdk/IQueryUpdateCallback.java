/*
 * Stand-in for the update/download SDK's query callback (com.galtenor.lbsdk), which can't be had
 * here. Results: below 3 = not ready yet (the caller asks again), 5 = no update, others = an update
 * exists and is being downloaded.
 */
package com.galtenor.lbsdk;

public interface IQueryUpdateCallback {
    void onUpdateResult(int result);
}
