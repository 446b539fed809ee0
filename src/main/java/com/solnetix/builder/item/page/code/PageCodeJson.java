/*
 * Serializes a code item's title and code into a JSON string; putOpt leaves out null values, and
 * null is returned if building fails.
 */
package com.solnetix.builder.item.page.code;

import org.json.JSONException;
import org.json.JSONObject;

public class PageCodeJson {

    public static String buildCodeJson(String title, String code) {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("title", title);
            json.putOpt("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return json.toString();
    }
}
