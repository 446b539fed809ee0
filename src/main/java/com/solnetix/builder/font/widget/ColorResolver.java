/*
 * Fixes KeyedFontStyle to the link prefix and the font label. It also offers link fonts and colors
 * derived from the navigation font of FontStyleResolver.
 */
package com.solnetix.builder.font.widget;

import com.solnetix.builder.common.FontStyle;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.wb.R;

import org.json.JSONObject;

/**
 * Editor for the link font, under the "link-font-*" keys.
 */
public class ColorResolver extends KeyedFontStyle<ColorResolver> {
    private static final String PREFIX = "link";

    private ColorResolver(PageContext context) {
        super(context, PREFIX, R.string.font);
    }

    public static ColorResolver create(PageContext context) {
        return new ColorResolver(context);
    }

    public static void saveFont(JSONObject json, FontStyle font) {
        saveFont(json, font, PREFIX);
    }

    /**
     * Fields set on the item win, then the style's link-font keys, then the page font defaults.
     */
    public static FontStyle readFontStyle(PageEntry pageEntry, JSONObject json) {
        return resolve(pageEntry, getLinkFont(json), PREFIX);
    }

    public static FontStyle getLinkFont(JSONObject json) {
        return defaultFont(json, PREFIX);
    }

    /**
     * Menu links keep their own link fields and otherwise take the navigation font, not the page
     * link font.
     */
    public static FontStyle resolveFontStyle(PageEntry pageEntry, JSONObject json) {
        return resolve(pageEntry, FontStyleResolver.resolve(json), PREFIX);
    }

    /**
     * The text color of the navigation menu.
     */
    public static String resolveColor(JSONObject json) {
        // Only the color of the resolved nav font is used; it falls back the same way as the other
        // nav fields.
        return FontStyleResolver.resolve(json).color;
    }
}
