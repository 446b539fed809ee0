/*
 * Writes a page link target into click data. Unlike putOpt, put with a null alias removes that
 * key.
 */
package com.solnetix.builder.item.page.linker;

import org.json.JSONException;
import org.json.JSONObject;

public class PageRefJsonWriter {

    public static void putPageRef(JSONObject root, String pageAlias, String sectionAlias) {
        try {
            root.put("pageAlias", pageAlias);
            root.put("sectionAlias", sectionAlias);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
