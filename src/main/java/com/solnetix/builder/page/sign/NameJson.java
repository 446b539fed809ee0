/*
 * Builds the one-field JSON object sent as user data in the profile step, returning null if
 * building fails.
 */
package com.solnetix.builder.page.sign;

import org.json.JSONException;
import org.json.JSONObject;

public class NameJson {
    public static String toNameJson(String name) {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("name", name);
            return json.toString();
        } catch(JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
