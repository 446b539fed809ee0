/*
 * Tells whether a SKU id matches either trial SKU; null returns false.
 */
package com.solnetix.builder.common;

public class FreeTrialChecker {

    public static boolean isFreeTrial(String skuId) {
        return "free_trial_14d".equals(skuId) || "free_trial_dev".equals(skuId);
    }
}
