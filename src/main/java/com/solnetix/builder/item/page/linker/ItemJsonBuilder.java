/*
 * Assembles the stored JSON for a linker item and returns it as a string. The result is a
 * top-level object of content keys, a nested "style" object and a nested "styleMerge" object of
 * button and link overrides. putOpt skips any key whose value is null, so unset options never
 * appear. The two booleans are written only when true, and the column only when positive. A
 * JSONException is printed and becomes a null return, which callers must treat as failure.
 */
package com.solnetix.builder.item.page.linker;

import com.solnetix.builder.common.FontStyle;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemJsonBuilder {

    /**
     * font and linkFont must be non-null. Their fields are read directly and only JSONException is
     * caught, so a null FontStyle throws a NullPointerException out of the method.
     */
    public static String buildItemJson(
            // Content
            String title, String iconFolder, String icon, String iconData, boolean isIconAvatar, boolean isButton, String clickType, JSONObject clickData,
            // Style
            String alignment, String alignmentLayout, int column,
            // Style Merge
            String borderName, String cornerName, String bgColor,
            FontStyle font,
            FontStyle linkFont
    ) {
        final JSONObject data = new JSONObject();
        try {
            // Content
            data.putOpt("title", title);
            data.putOpt("iconFolder", iconFolder);
            data.putOpt("icon", icon);
            data.putOpt("iconData", iconData);
            if (isIconAvatar)
                data.put("isIconAvatar", true);
            if (isButton)
                data.put("isButton", true);
            data.putOpt("clickType", clickType);
            data.putOpt("clickData", clickData);

            // Style
            final JSONObject style = new JSONObject();
            style.putOpt("alignment", alignment);
            style.putOpt("alignment-layout", alignmentLayout);
            // Zero or negative means no column setting, so the key is left out; column 0 with no
            // alignment values yields an empty "style".
            if (column > 0)
                style.put("column", column);
            // The nested objects are attached even when empty, so the output always carries both
            // "style" and "styleMerge".
            data.put("style", style);

            // Style Merge
            final JSONObject styleMerge = new JSONObject();
            styleMerge.putOpt("button-border", borderName);
            styleMerge.putOpt("button-corner", cornerName);
            styleMerge.putOpt("button-background-color", bgColor);
            styleMerge.putOpt("button-font-typeface", font.typeface);
            styleMerge.putOpt("button-font-style", font.style);
            styleMerge.putOpt("button-font-size", font.size);
            styleMerge.putOpt("button-font-color", font.color);
            styleMerge.putOpt("link-font-typeface", linkFont.typeface);
            styleMerge.putOpt("link-font-style", linkFont.style);
            styleMerge.putOpt("link-font-size", linkFont.size);
            styleMerge.putOpt("link-font-color", linkFont.color);
            data.put("styleMerge", styleMerge);

            return data.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
