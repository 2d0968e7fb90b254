/*
 * Declares one callback that takes a BenefitsItem and returns a boolean.
 */
package com.galtenor.internal.yunui.benefits;

public interface BenefitsCallback {
    boolean onGrabBenefitItem(BenefitsItem item);
}
