/*
 * Fixes KeyedColorStyle to the button background key. Each static helper forwards to its base
 * version with that key.
 */
package com.solnetix.builder.font.widget;

import com.solnetix.builder.common.PageEntry;

import org.json.JSONObject;

/**
 * Editor for the button background color, under the "button-background-color" key.
 */
public class ColorStyles extends KeyedColorStyle<ColorStyles> {
    private static final String KEY = "button-background-color";

    private ColorStyles(PageContext context) {
        super(context, KEY);
    }

    public static void saveColor(JSONObject json, String color) {
        saveColor(json, color, KEY);
    }

    public static ColorStyles create(PageContext context) {
        return new ColorStyles(context);
    }

    /**
     * The item's own value wins; otherwise the style's value is used, which may be null.
     */
    public static String readBackgroundColor(PageEntry pageEntry, JSONObject json) {
        return readColor(pageEntry, json, KEY);
    }

    public static String getButtonBackgroundColor(JSONObject json) {
        return defaultColor(json, KEY);
    }
}
