/*
 * Stores a single "value" entry, as the fragment does for phone numbers; putOpt skips it when the
 * value is null.
 */
package com.solnetix.builder.item.page.linker;

import org.json.JSONException;
import org.json.JSONObject;

public class ValueJsonWriter {

    public static void putValue(JSONObject root, String value) {
        try {
            root.putOpt("value", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
