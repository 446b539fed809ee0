/*
 * Binds the shared keyed font editor and its static save, resolve and default helpers to the
 * "form-label" prefix, so every label font read or write uses the same keys.
 */
package com.solnetix.builder.font.widget;

import com.solnetix.builder.common.FontStyle;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.wb.R;

import org.json.JSONObject;

/**
 * Editor for the font of form field labels, under the "form-label-font-*" keys.
 */
public class LabelStyle extends KeyedFontStyle<LabelStyle> {
    /**
     * Passed to every inherited helper. Changing it moves labels to other keys, and fonts saved
     * under the old prefix are then no longer read.
     */
    private static final String PREFIX = "form-label";

    private LabelStyle(PageContext context) {
        super(context, PREFIX, R.string.label);
    }

    public static LabelStyle create(PageContext context) {
        return new LabelStyle(context);
    }

    public static void saveFont(JSONObject json, FontStyle font) {
        saveFont(json, font, PREFIX);
    }

    public static FontStyle resolve(PageEntry pageEntry, JSONObject json) {
        // The item's values are read over the style's label font.
        return resolve(pageEntry, defaultFont(json), PREFIX);
    }

    public static FontStyle defaultFont(JSONObject json) {
        return defaultFont(json, PREFIX);
    }
}
