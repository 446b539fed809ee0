/*
 * Fixes KeyedFontStyle to the form-instructions prefix and the instructions label. Each static
 * helper forwards to its base version with that prefix.
 */
package com.solnetix.builder.font.widget;

import com.solnetix.builder.common.FontStyle;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.wb.R;

import org.json.JSONObject;

/**
 * Editor for the font of form instructions and messages, under the "form-instructions-font-*" keys.
 */
public class ErrorStyle extends KeyedFontStyle<ErrorStyle> {
    private static final String PREFIX = "form-instructions";

    private ErrorStyle(PageContext context) {
        super(context, PREFIX, R.string.instructions);
    }

    public static ErrorStyle create(PageContext context) {
        return new ErrorStyle(context);
    }

    public static void saveFont(JSONObject json, FontStyle font) {
        saveFont(json, font, PREFIX);
    }

    /**
     * Fields set on the item win, then the style's form-instructions keys, then the page font
     * defaults.
     */
    public static FontStyle resolve(PageEntry pageEntry, JSONObject json) {
        return resolve(pageEntry, defaultFont(json), PREFIX);
    }

    public static FontStyle defaultFont(JSONObject json) {
        return defaultFont(json, PREFIX);
    }
}
