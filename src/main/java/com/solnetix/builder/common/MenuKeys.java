/*
 * Builds menu keys as "MENU:<businessId>:<menuName>" (for example "MENU:b1:main"), the same with a
 * leading "@" for ref keys, and hashed keys through StringUtils.hashValue with mode 2.
 */
package com.solnetix.builder.common;

public class MenuKeys {

    public static String hashKeyForId(String appId) {
        String basicRef = StringUtils.hashValue(appId, 2);
        return basicRef;
    }

    public static String hashKeyForName(String ref) {
        String basicRef = StringUtils.hashValue(ref, 2);
        return basicRef;
    }

    public static String menuKey(String businessId, String menuName) {
        return "MENU:" + businessId + ":" + menuName;
    }

    public static String menuRefKey(String businessId, String menuName) {
        return "@" + menuKey(businessId, menuName);
    }

}
