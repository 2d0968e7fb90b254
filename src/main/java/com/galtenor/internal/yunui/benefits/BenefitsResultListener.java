/*
 * Declares one callback that receives an integer code and a message string.
 */
package com.galtenor.internal.yunui.benefits;

public interface BenefitsResultListener {
    void onResult(int code, String message);
}
