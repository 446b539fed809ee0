package com.solnetix.builder.item.page.icon;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Static Class which helps with building a icon JsonData
 *
 */
public class IconJsonBuilder {

    /**
     * Create a icon JsonData for uses in PageItem
     *
     * @param assetIconFolder   Icon asset folder
     * @param assetIconId       Icon asset id
     * @param iconDataJson      Icon data (e.g. SVG markup)
     * @param isIconAvatar      Is Avatar icon ?
     * @param iconAlignment     Icon Alignment
     * @param iconSize          Icon Size
     * @param iconFontColor     Icon font color
     * @return JsonData String, or null on JSON error
     */
    public static String buildJson(String assetIconFolder,
                                   String assetIconId,
                                   String iconDataJson,
                                   boolean isIconAvatar,
                                   String iconAlignment,
                                   String iconSize,
                                   String iconFontColor){
        final JSONObject jData= new JSONObject();
        try {
            // putOpt skips null values, so absent folder, id or data leave their keys out of the
            // JSON entirely.
            jData.putOpt("iconFolder", assetIconFolder);
            jData.putOpt("icon", assetIconId);
            jData.putOpt("iconData", iconDataJson);
            // The flag is written only when true; readers must treat a missing key as false.
            if(isIconAvatar) {
                jData.put("isIconAvatar",true);
            }

            // Page Item Style
            final JSONObject jStyle = new JSONObject();
            jStyle.putOpt("alignment", iconAlignment);
            jStyle.putOpt("icon-size", iconSize);
            // Style is always written, even as an empty object when both alignment and size are
            // null.
            jData.put("style", jStyle);

            // Page Item Style Merge
            final JSONObject jStyleMerge = new JSONObject();
            jStyleMerge.putOpt("page-font-color", iconFontColor);

            // Add style merge Json to Data Json
            if(jStyleMerge.length() > 0) {
                jData.put("styleMerge", jStyleMerge);
            }

            // Return data Json String
            return jData.toString();

        } catch (JSONException e) {
            // On failure the error is logged and null is returned, which callers must check for.
            e.printStackTrace();
        }
        return null;
    }
}
