package com.solnetix.builder.item.form.number;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the JSON structures of the page data of the number item
 */
public class FormNumberJson {

    /**
     * Builds the Item page data in JSON format
     */
    public static String buildJson(String label, String help, String hint,
                            boolean isRequiredCbxChecked,
                            String iconFolder, String iconName, String iconPath, boolean isAvatarIcon){
        // Null values are left out by putOpt, and the flags are written only when true.
        JSONObject json = new JSONObject();
        try {
            json.putOpt("label", label);
            json.putOpt("help", help);
            json.putOpt("hint", hint);
            json.putOpt("iconFolder", iconFolder);
            json.putOpt("icon", iconName);
            json.putOpt("iconData", iconPath);
            if (isAvatarIcon) json.put("isIconAvatar", true);
            if (isRequiredCbxChecked) json.put("isRequired", true);
            return json.toString();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        // Null signals a JSON failure, which saveItem reads as empty data.
        return null;
    }
}
