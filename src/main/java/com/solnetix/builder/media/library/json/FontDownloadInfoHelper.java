/*
 * Turns an image's folder, file name and pixel size into the JSON text stored for that row, so
 * callers get a string ready to store or null.
 */
package com.solnetix.builder.media.library.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the data of a LIB_IMG row: the image folder, its file name and its size in pixels.
 */
public class FontDownloadInfoHelper {

    /**
     * "filename" is the key the publish upload reads. A null folder is left out; returns null on a
     * JSON error.
     */
    public static String buildLibraryImageData(String folder, String fileName, int width, int height) {
        JSONObject data = new JSONObject();
        try {
            data.putOpt("folder", folder);
            data.put("filename", fileName);
            // Width and height are stored as JSON numbers; zero or negative values are kept as
            // given.
            data.put("width", width);
            data.put("height", height);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return data.toString();
    }
}
