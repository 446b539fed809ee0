/*
 * Builds a divider item's JSON, with alignment, spacing, width and height under style and the
 * color under styleMerge as page-font-color; putOpt drops null values, and null is returned if
 * building fails.
 */
package com.solnetix.builder.item.page.divider;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Divider styles: alignment, spacing, width, height, color
 */

public class DividerItemJson {

    public static String buildDividerJson(String spacing, String width, String height, String alignment, String color) {
        JSONObject json = new JSONObject();
        try {
            JSONObject style = new JSONObject();
            style.putOpt("alignment", alignment);
            style.putOpt("spacing", spacing);
            style.putOpt("width", width);
            style.putOpt("height", height);

            json.put("style", style);

            JSONObject styleMerge = new JSONObject();
            styleMerge.putOpt("page-font-color", color);

            // styleMerge is added only when a color was given; with a null color the result has no
            // styleMerge key at all.
            if (styleMerge.length() > 0) {
                json.put("styleMerge", styleMerge);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return json.toString();
    }
}
