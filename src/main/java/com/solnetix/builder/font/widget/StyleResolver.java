/*
 * Ties the shared keyed colour editor and its static helpers to the single page background key.
 * saveStyle writes that key, backgroundColorKey reads it for one item, and resolveBackgroundKey
 * reads the style's own value.
 */
package com.solnetix.builder.font.widget;

import com.solnetix.builder.common.PageEntry;

import org.json.JSONObject;

/**
 * Editor for the page background color, under the "page-background-color" key.
 */
public class StyleResolver extends KeyedColorStyle<StyleResolver> {
    private static final String KEY = "page-background-color";

    private StyleResolver(PageContext context) {
        super(context, KEY);
    }

    public static void saveStyle(JSONObject json, String color) {
        saveColor(json, color, KEY);
    }

    public static StyleResolver create(PageContext context) {
        return new StyleResolver(context);
    }

    public static String backgroundColorKey(PageEntry pageEntry, JSONObject json) {
        // Returns the colour read through readColor, not the key.
        return readColor(pageEntry, json, KEY);
    }

    public static String resolveBackgroundKey(JSONObject json) {
        return defaultColor(json, KEY);
    }
}
