/*
 * Static helpers that write fixed sets of fields into a JSONObject the caller passes in, changing
 * it in place. Each method catches JSONException and only prints the stack trace, so callers never
 * handle it; every method except putStyleMerge then returns the object serialized after the
 * update.
 */
package com.solnetix.builder.item.app.app;

import org.json.JSONException;
import org.json.JSONObject;

public class AppJsonHelper {

    public static String putAppDetails(JSONObject json, String name, String desc, String lang, String code) {
        try {
            json.put("name", name);
            json.put("description", desc);
            json.put("lang", lang);
            json.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    static String putLangCode(JSONObject json, String lang, String code) {
        try {
            json.put("lang", lang);
            json.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    static String putIconFields(JSONObject json, String dir, String name) {
        try {
            json.put("iconFolder", dir);
            json.put("icon", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public static String putNameDescription(JSONObject json, String name, String description) {
        try {
            json.put("name", name);
            json.put("description", description);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Writes p1 to p5 under paletteP1 to paletteP5 and s1 to s5 under paletteS1 to paletteS5.
     * AppManageFragment passes paletteP1 to Color.parseColor, so that value must be a color string
     * it accepts.
     */
    public static String putPalette(JSONObject json, String p1, String p2, String p3, String p4, String p5,
                             String s1, String s2, String s3, String s4, String s5) {
        try {
            json.put("paletteP1", p1);
            json.put("paletteP2", p2);
            json.put("paletteP3", p3);
            json.put("paletteP4", p4);
            json.put("paletteP5", p5);
            json.put("paletteS1", s1);
            json.put("paletteS2", s2);
            json.put("paletteS3", s3);
            json.put("paletteS4", s4);
            json.put("paletteS5", s5);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * org.json stores the object itself, so later changes to style also show up inside itemData.
     */
    static void putStyleMerge(JSONObject itemData, JSONObject style) {
        try {
            itemData.put("styleMerge", style);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
