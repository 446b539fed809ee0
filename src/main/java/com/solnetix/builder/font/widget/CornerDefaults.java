/*
 * Binds KeyedOptionStyle to the button corner key, its default, and the corner names, ids, layout
 * and radio group. The static helpers pass that key and default on to the base class.
 */
package com.solnetix.builder.font.widget;

import com.solnetix.builder.common.BorderCornerOptions;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.wb.R;

import org.json.JSONObject;

/**
 * Editor for the button corner shape, one of BorderCornerOptions.cornerNames, under the
 * "button-corner" key.
 */
public class CornerDefaults extends KeyedOptionStyle<CornerDefaults> {
    private static final String KEY = "button-corner";
    /**
     * Passed as the fallback to readValue and styleValue.
     */
    private static final String DEFAULT = "CORNER_ROUNDED_MEDIUM";

    /**
     * The constructor is private, so instances come only from create.
     */
    private CornerDefaults(PageContext context) {
        super(context, KEY, DEFAULT, BorderCornerOptions.cornerNames, BorderCornerOptions.cornerIds,
                R.layout.style_widget_corner, R.id.rdCorner);
    }

    public static void saveCorner(JSONObject json, String corner) {
        saveValue(json, corner, KEY);
    }

    public static CornerDefaults create(PageContext context) {
        return new CornerDefaults(context);
    }

    public static String readCorner(PageEntry pageEntry, JSONObject json) {
        return readValue(pageEntry, json, KEY, DEFAULT);
    }

    public static String getCorner(JSONObject json) {
        return styleValue(json, KEY, DEFAULT);
    }

    /**
     * Adds nothing to OptionListener; it only gives corner callbacks a type of their own.
     */
    public interface CornerListener extends OptionListener {
    }
}
