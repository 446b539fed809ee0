/*
 * Fills a click-data object for URL and email links. Flags are stored as true or not at all: put
 * with a null value removes the key, so an unticked checkbox leaves no entry, and putOpt skips
 * null strings.
 */
package com.solnetix.builder.item.page.linker;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkJsonWriter {

    public static void putEmailLink(JSONObject root, String email, boolean isSamePage, String emailSubject, String emailBody) {
        try {
            root.putOpt("value", email);
            root.putOpt("emailSubject", emailSubject);
            root.putOpt("emailBody", emailBody);
            root.put("isLinkSamePage", isSamePage ? true : null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void putUrlLink(JSONObject root, String url, boolean isSamePage, boolean isNoFollow) {
        try {
            root.putOpt("value", url);
            root.put("isLinkSamePage", isSamePage ? true : null);
            root.put("isWebNoFollow", isNoFollow ? true : null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
