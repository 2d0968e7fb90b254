/*
 * Declares a class in the benefits package with no fields or methods.
 */
package com.galtenor.internal.yunui.benefits;

public class BenefitsHolder {
}
