/*
 * Serializes the dropdown settings into the JSON string stored as page data. putOpt skips any null
 * argument, so absent help or icon values leave no key, while empty strings are still written. The
 * two flags are written only when true, and readers treat a missing flag as false. On a
 * JSONException it logs the trace and returns null.
 */
package com.solnetix.builder.item.form.dropdown;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the JSON structures of the page data of the dropdown item
 */
public class FormDropdownJson {

    /**
     * Builds the Item page data in JSON format
     */
    public static String buildJson(String label, String help, String items,
                                            boolean isRequiredCbxChecked,
                                            String iconFolder, String iconName, String iconPath, boolean isAvatarIcon){
        JSONObject json = new JSONObject();
        try {
            json.putOpt("label", label);
            json.putOpt("help", help);
            json.putOpt("items", items);
            json.putOpt("iconFolder", iconFolder);
            json.putOpt("icon", iconName);
            json.putOpt("iconData", iconPath);
            if (isAvatarIcon) json.put("isIconAvatar", true);
            if (isRequiredCbxChecked) json.put("isRequired", true);
            return json.toString();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
