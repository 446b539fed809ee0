/*
 * Wraps the given click data under a "clickData" key and returns it as a JSON string, or null on a
 * JSON error.
 */
package com.solnetix.builder.item.page.linksection;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkSectionJson {

    public static String toClickDataJson(JSONObject clickData) {
        JSONObject o = new JSONObject();

        try {
            o.putOpt("clickData", clickData);

            return o.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }


}
