/*
 * Wraps a spacing keyword in a two-level JSON string, {"style":{"spacing":value}}, returning null
 * if building fails.
 */
package com.solnetix.builder.item.page.spacer;

import org.json.JSONException;
import org.json.JSONObject;

public class SpacerStyleJson {

    public static String buildSpacingJson(String spacingValue) {

        JSONObject rootJson = new JSONObject();

        try {

            JSONObject styleJson = new JSONObject();
            // putOpt skips a null value, so a null keyword yields an empty style object.
            styleJson.putOpt("spacing", spacingValue);
            rootJson.put("style", styleJson);

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return rootJson.toString();

    }

}
