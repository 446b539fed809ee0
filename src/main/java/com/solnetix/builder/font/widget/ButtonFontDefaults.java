/*
 * Fixes KeyedFontStyle to the button prefix and the font label. Each static helper forwards to its
 * base version with that prefix.
 */
package com.solnetix.builder.font.widget;

import com.solnetix.builder.common.FontStyle;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.wb.R;

import org.json.JSONObject;

/**
 * Editor for the button font, under the "button-font-*" keys.
 */
public class ButtonFontDefaults extends KeyedFontStyle<ButtonFontDefaults> {
    private static final String PREFIX = "button";

    private ButtonFontDefaults(PageContext context) {
        super(context, PREFIX, R.string.font);
    }

    public static ButtonFontDefaults create(PageContext context) {
        return new ButtonFontDefaults(context);
    }

    public static void saveFont(JSONObject json, FontStyle font) {
        saveFont(json, font, PREFIX);
    }

    /**
     * Fields set on the item win, then the style's button-font keys, then the page font defaults
     * from PageFont.
     */
    public static FontStyle readFontStyle(PageEntry pageEntry, JSONObject json) {
        return resolve(pageEntry, getFont(json), PREFIX);
    }

    public static FontStyle getFont(JSONObject json) {
        return defaultFont(json, PREFIX);
    }
}
