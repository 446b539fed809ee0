/*
 * Packs a map position, zoom and optional place details into a JSON string, returning null if the
 * JSON library rejects any value.
 */
package com.solnetix.builder.item.page.address;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressJson {

    public static String build(double latitude, double longitude, float zoom,
                                String placeId, String placeName, String placeAddress, boolean usePlace) {
        JSONObject json = new JSONObject();
        try {
            // org.json throws JSONException for NaN or infinite numbers, so a non-finite
            // coordinate or zoom makes build return null; putOpt skips a null place string rather
            // than writing its key.
            json.putOpt("latitude", latitude);
            json.putOpt("longitude", longitude);
            json.putOpt("zoom", zoom);
            json.putOpt("placeId", placeId);
            json.putOpt("placeName", placeName);
            json.putOpt("placeAddress", placeAddress);
            json.putOpt("usePlace", usePlace);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return json.toString();
    }
}
