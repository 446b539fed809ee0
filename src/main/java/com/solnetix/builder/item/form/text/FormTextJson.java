/*
 * Turns the text editor's values into the JSON string stored as page data. It returns null if
 * JSONObject throws.
 */
package com.solnetix.builder.item.form.text;

import org.json.JSONException;
import org.json.JSONObject;

public class FormTextJson {

    public static String build(String label, String help, String hint, boolean required, String iconFolder, String iconName, String id, boolean isIconAvatar){
            JSONObject json = new JSONObject();
            try {
                // putOpt skips null values, so any null argument leaves its key out of the result.
                json.putOpt("label", label);
                json.putOpt("help", help);
                json.putOpt("hint", hint);
                json.putOpt("iconFolder", iconFolder);
                json.putOpt("icon", iconName);
                json.putOpt("iconData", id);
                // The flags are added only when true, so an absent isIconAvatar or isRequired
                // means false to every reader shown here.
                if (isIconAvatar){
                    json.put("isIconAvatar",true);
                }
                if (required){
                    json.put("isRequired",true);
                }
                return json.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        return null;
    }
}
