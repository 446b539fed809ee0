/*
 * Builds and updates page data JSON: title, icon fields, subtype, search settings and style
 * overrides. Boolean flags are stored only when true, because putting null with org.json removes
 * the key. Each method that returns a string returns null if a put throws JSONException.
 */
package com.solnetix.builder.item.page.page;

import org.json.JSONException;
import org.json.JSONObject;

public class PageItemJson {


    /**
     * Returns null when buildPageObject fails.
     */
    public static String buildPageJson(String title, String iconFolder, String icon, String iconData, boolean isIconAvatar, String subtype) {
        JSONObject json = buildPageObject(title, iconFolder, icon, iconData, isIconAvatar, subtype);
        return json == null ? null : json.toString();
    }

    private static JSONObject buildPageObject(String title, String iconFolder, String icon, String iconData, boolean isIconAvatar, String subtype) {
        JSONObject json = new JSONObject();
        try {
            // A null title, iconFolder, icon, iconData or subtype leaves that key out, because put
            // with a null value removes the key.
            json.put("title", title);
            json.put("iconFolder", iconFolder);
            json.put("icon", icon);
            json.put("iconData", iconData);
            json.put("subtype", subtype);
            if (isIconAvatar) {
                json.put("isIconAvatar", true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Changes the given object in place and also returns it as a string; subtype and any other
     * keys stay as they were.
     */
    public static String updatePageJson(JSONObject json, String title, String iconFolder, String icon, String iconData, boolean isIconAvatar) {
        try {
            json.put("title", title);
            json.put("iconFolder", iconFolder);
            json.put("icon", icon);
            json.put("iconData", iconData);
            json.put("isIconAvatar", isIconAvatar == true ? true : null);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return json.toString();
    }

    /**
     * Example: isWebNoFollow false removes any isWebNoFollow key already present, and a null
     * webTitle removes webTitle.
     */
    public static String updateWebSettings(JSONObject json, String webTitle, String webDescription, String webCanonicalPage, boolean isWebNoFollow, boolean isWebNoIndex) {
        try {
            json.put("webTitle", webTitle);
            json.put("webDescription", webDescription);
            json.put("webCanonicalPage", webCanonicalPage);
            json.put("isWebNoFollow", isWebNoFollow ? true : null);
            json.put("isWebNoIndex", isWebNoIndex ? true : null);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return json.toString();
    }

    public static String updatePageJsonWithSubtype(JSONObject json, String title, String iconFolder, String icon, String iconData, boolean isIconAvatar, String subtype) {
        try {
            json.put("title", title);
            json.put("iconFolder", iconFolder);
            json.put("icon", icon);
            json.put("iconData", iconData);
            json.put("subtype", subtype);
            json.put("isIconAvatar", isIconAvatar == true ? true : null);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return json.toString();
    }

    /**
     * A JSONException is only printed, and the caller gets no sign that the key was not set.
     */
    static void putStyleMerge(JSONObject jsonObject, JSONObject mergedJson) {
        try {
            jsonObject.put("styleMerge", mergedJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
