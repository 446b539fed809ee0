/*
 * Fixes KeyedFontStyle to the form-field prefix and the field label. Each static helper forwards
 * to its base version with that prefix.
 */
package com.solnetix.builder.font.widget;

import com.solnetix.builder.common.FontStyle;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.wb.R;

import org.json.JSONObject;

/**
 * Editor for the font of form field values, under the "form-field-font-*" keys.
 */
public class ColorFactory extends KeyedFontStyle<ColorFactory> {
    private static final String PREFIX = "form-field";

    private ColorFactory(PageContext context) {
        super(context, PREFIX, R.string.field);
    }

    public static ColorFactory create(PageContext context) {
        return new ColorFactory(context);
    }

    public static void saveFont(JSONObject json, FontStyle font) {
        saveFont(json, font, PREFIX);
    }

    /**
     * Overloads the three-argument resolve. The order is the item's fields, then the style's
     * form-field keys, then the page font defaults.
     */
    public static FontStyle resolve(PageEntry pageEntry, JSONObject json) {
        return resolve(pageEntry, defaultFont(json), PREFIX);
    }

    public static FontStyle defaultFont(JSONObject json) {
        return defaultFont(json, PREFIX);
    }
}
