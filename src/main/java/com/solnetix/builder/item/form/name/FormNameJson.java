/*
 * Serializes a name field's settings into a JSON string. putOpt skips null arguments, so their
 * keys are left out of the JSON.
 */
package com.solnetix.builder.item.form.name;

import org.json.JSONException;
import org.json.JSONObject;

public class FormNameJson {

    public static String buildJson(String label, String help, String hint, boolean isRequired,
                              String iconFolder, String icon, String iconData, boolean isIconAvatar) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("label", label);
            jsonObject.putOpt("help", help);
            jsonObject.putOpt("hint", hint);
            jsonObject.putOpt("iconFolder", iconFolder);
            jsonObject.putOpt("icon", icon);
            jsonObject.putOpt("iconData", iconData);
            // Each flag is stored only when true; readers default a missing key to false, so both
            // cases match.
            if (isIconAvatar) jsonObject.put("isIconAvatar", true);
            if (isRequired) jsonObject.put("isRequired", true);

        } catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        }

        return jsonObject.toString();
    }
}
