/*
 * Static helpers write, read and resolve one key. An instance built by a subclass with its key
 * inflates a ColorWidget in show and reports changes to its listener. The swatch's inherited color
 * comes from the style JSON value converted through AppSession. The current value comes from the
 * page JSON. The self-typed parameter T lets show and setListener return the subclass for
 * chaining.
 */
package com.solnetix.builder.font.widget;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.com.ColorWidget;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.wb.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Editor of one background color of the style screens, stored under one key of a style JSON; the
 * page and button background editors differ only in the key.
 */
abstract class KeyedColorStyle<T extends KeyedColorStyle<T>> {
    private final PageContext context;
    private final String key;
    private ColorWidget.ColorChangeListener listener;
    // Label shown while no color of this level is set, i.e. the inherited one is used.
    private int defaultLabelId = R.string.parent;

    /**
     * Package-private, so only subclasses in this package build instances.
     */
    KeyedColorStyle(PageContext context, String key) {
        this.context = context;
        this.key = key;
    }

    /**
     * A null color removes the key, so the inherited color applies again. A JSONException is only
     * printed.
     */
    static void saveColor(JSONObject json, String color, String key) {
        try {
            json.put(key, color);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The item's merge JSON wins, and otherwise the style default is used.
     */
    static String readColor(PageEntry pageEntry, JSONObject json, String key) {
        // A missing key gives null, which moves on to the style default.
        String color = pageEntry.getStyleMergeJson().optString(key, null);
        if (color != null) {
            return color;
        }
        return defaultColor(json, key);
    }

    /**
     * A palette name or a hex color; null when the style sets none, which resolves to transparent.
     */
    static String defaultColor(JSONObject json, String key) {
        return StringUtils.optString(json, new String[]{key}, null);
    }

    /**
     * show reads this label, so it takes effect only when called before show.
     */
    public void setTitle(int labelId) {
        this.defaultLabelId = labelId;
    }

    /**
     * Does nothing when there is no host activity.
     */
    public T show(ViewGroup parent) {
        AppCompatActivity activity = context.host.getHostActivity();
        if (activity == null) { return self(); }

        ViewGroup view = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.style_widget_color, parent, false);
        parent.addView(view);

        // The swatch shows the inherited color until this level sets its own.
        int inheritedColor = AppSession.getInstance(activity).getStyleValue(defaultColor(context.styleJson, key), 0);
        // inheritedColor falls back to 0 when the style sets no value, and 0 as an ARGB int is
        // fully transparent.
        ColorWidget colorWidget = new ColorWidget(view, R.string.background_color, inheritedColor, true,
                new ColorWidget.ColorLabels(defaultLabelId, R.string.custom), context.host);
        // Gets the page's own value, or null when this level sets none.
        colorWidget.setColor(context.pageJson.optString(key, null));
        colorWidget.setListener(new ColorWidget.ColorChangeListener() {
            @Override
            public void onColorChanged(String color) {
                // The listener field is read at each change, so a listener set after show still
                // receives it.
                if (KeyedColorStyle.this.listener != null) {
                    KeyedColorStyle.this.listener.onColorChanged(color);
                }
            }
        });

        return self();
    }

    public T setListener(ColorWidget.ColorChangeListener listener) {
        this.listener = listener;
        return self();
    }

    @SuppressWarnings("unchecked")
    private T self() {
        // The unchecked cast holds because each subclass passes itself as T.
        return (T) this;
    }
}
