/*
 * Binds KeyedOptionStyle to the button border key, its default, and the border names, ids, layout
 * and radio group. The static helpers pass that key and default on, so callers never handle them
 * directly.
 */
package com.solnetix.builder.font.widget;

import com.solnetix.builder.common.BorderCornerOptions;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.wb.R;

import org.json.JSONObject;

/**
 * Editor for the button border width, one of BorderCornerOptions.borderNames, under the
 * "button-border" key.
 */
public class BorderDefaults extends KeyedOptionStyle<BorderDefaults> {
    private static final String KEY = "button-border";
    /**
     * Passed as the fallback to readValue and styleValue.
     */
    private static final String DEFAULT = "BORDER_SMALL";

    /**
     * The constructor is private, so instances come only from create.
     */
    private BorderDefaults(PageContext context) {
        super(context, KEY, DEFAULT, BorderCornerOptions.borderNames, BorderCornerOptions.borderIds,
                R.layout.style_widget_border, R.id.rdBorder);
    }

    public static void saveBorder(JSONObject json, String border) {
        saveValue(json, border, KEY);
    }

    public static BorderDefaults create(PageContext context) {
        return new BorderDefaults(context);
    }

    public static String readBorder(PageEntry pageEntry, JSONObject json) {
        return readValue(pageEntry, json, KEY, DEFAULT);
    }

    public static String getBorder(JSONObject json) {
        return styleValue(json, KEY, DEFAULT);
    }

    /**
     * Adds nothing to OptionListener; it only gives border callbacks a type of their own.
     */
    public interface BorderListener extends OptionListener {
    }
}
