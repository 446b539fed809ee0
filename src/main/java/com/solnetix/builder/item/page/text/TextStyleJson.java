/*
 * Serialises a text item into one JSON string: data fields at the top level, alignment under a
 * style object, and per-type font overrides under a styleMerge object. putOpt leaves out null
 * arguments, and a JSONException makes the method return null, which both callers in TextFragment
 * treat as a failed save.
 */
package com.solnetix.builder.item.page.text;

import com.solnetix.builder.common.FontStyle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json builder.
 */

public class TextStyleJson {

    /**
     * Argument order must match the call in TextFragment.saveItem; most parameters are Strings, so
     * a swap would still compile.
     */
    public static String buildTextJson(
            String textValue,
            String textType,
            String iconFolder,
            String iconName,
            String iconData,
            boolean isAvatar,
            String alignmentValue,
            FontStyle pStyle,
            FontStyle h1Style,
            FontStyle h2Style,
            FontStyle h3Style,
            FontStyle h4Style) {

        JSONObject rootJson = new JSONObject();

        try {

            // DATA

            rootJson.putOpt("value", textValue);
            // Stored codes are P or H1 to H4, as produced by TextFragment.typeCode.
            rootJson.putOpt("type", textType);

            rootJson.putOpt("iconFolder", iconFolder);
            rootJson.putOpt("icon", iconName);
            // Unlike null, an empty string is written, so a blank icon name is stored as an empty
            // icon value.
            rootJson.putOpt("iconData", iconData);

            // ONLY WRITE isIconAvatar IF TRUE

            if (isAvatar) {
                // An absent key reads back as false through the optBoolean default in
                // TextFragment, so leaving out false changes nothing on load.
                rootJson.put("isIconAvatar", true);
            }

            // STYLE

            JSONObject styleJson = new JSONObject();
            styleJson.putOpt("alignment", alignmentValue);

            // The style object is written even when empty because alignment was null.
            rootJson.put("style", styleJson);

            // MERGE (font overrides for all text types)

            JSONObject mergeJson = new JSONObject();

            // A null FontStyle writes none of its four keys; a non-null one writes only its
            // non-null fields, so a heading 2 style with only a size set yields just
            // text-h2-font-size.
            if (pStyle != null) {
                mergeJson.putOpt("text-p-font-typeface", pStyle.typeface);
                mergeJson.putOpt("text-p-font-style", pStyle.style);
                mergeJson.putOpt("text-p-font-size", pStyle.size);
                mergeJson.putOpt("text-p-font-color", pStyle.color);
            }

            if (h1Style != null) {
                mergeJson.putOpt("text-h1-font-typeface", h1Style.typeface);
                mergeJson.putOpt("text-h1-font-style", h1Style.style);
                mergeJson.putOpt("text-h1-font-size", h1Style.size);
                mergeJson.putOpt("text-h1-font-color", h1Style.color);
            }

            if (h2Style != null) {
                mergeJson.putOpt("text-h2-font-typeface", h2Style.typeface);
                mergeJson.putOpt("text-h2-font-style", h2Style.style);
                mergeJson.putOpt("text-h2-font-size", h2Style.size);
                mergeJson.putOpt("text-h2-font-color", h2Style.color);
            }

            if (h3Style != null) {
                mergeJson.putOpt("text-h3-font-typeface", h3Style.typeface);
                mergeJson.putOpt("text-h3-font-style", h3Style.style);
                mergeJson.putOpt("text-h3-font-size", h3Style.size);
                mergeJson.putOpt("text-h3-font-color", h3Style.color);
            }

            if (h4Style != null) {
                mergeJson.putOpt("text-h4-font-typeface", h4Style.typeface);
                mergeJson.putOpt("text-h4-font-style", h4Style.style);
                mergeJson.putOpt("text-h4-font-size", h4Style.size);
                mergeJson.putOpt("text-h4-font-color", h4Style.color);
            }

            rootJson.put("styleMerge", mergeJson);

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return rootJson.toString();
    }
}
