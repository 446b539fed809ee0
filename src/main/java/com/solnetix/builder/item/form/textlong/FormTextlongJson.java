/*
 * Serializes the text-field settings into the data JSON that the fragment saves and the list item
 * reads.
 */
package com.solnetix.builder.item.form.textlong;

import org.json.JSONException;
import org.json.JSONObject;

public class FormTextlongJson {

    /**
     * putOpt skips null values, and the two booleans are written only when true, so a missing key
     * means null or false. For example, label "Notes" with a null height and not required produces
     * no height or isRequired key. Returns null if JSONObject throws.
     */
    public static String buildJson(String label, String help, String hint, String height, boolean isRequired,
                                   String iconFolder, String icon, String iconData, boolean isIconAvatar) {

        JSONObject json = new JSONObject();
        try {
            json.putOpt("label",label);
            json.putOpt("help",help);
            json.putOpt("hint",hint);
            json.putOpt("height",height);
            json.putOpt("iconFolder",iconFolder);
            json.putOpt("icon",icon);
            json.putOpt("iconData",iconData);
            if(isIconAvatar)
                json.put("isIconAvatar",true);
            if(isRequired)
                json.put("isRequired",true);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
