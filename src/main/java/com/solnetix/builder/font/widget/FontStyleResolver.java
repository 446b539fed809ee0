/*
 * Uses the same keys as KeyedFontStyle with the nav prefix and reuses its static helpers, but it
 * has no observe or update. So the inherited font is fixed when show runs. show adds a FontWidget
 * to the parent, giving it the style's resolved nav font as the inherited values and the page
 * JSON's nav keys as overrides. It then passes each change to the listener set through
 * setListener.
 */
package com.solnetix.builder.font.widget;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.solnetix.builder.com.FontWidget;
import com.solnetix.builder.common.FontStyle;
import com.solnetix.wb.R;

import org.json.JSONObject;

/**
 * Editor for the navigation menu font. It stands alone: its defaults come from the style JSON and
 * it does not follow page font edits.
 */
public class FontStyleResolver {
    private final PageContext context;
    /**
     * Optional; while it is null, font changes are dropped.
     */
    private FontWidget.FontChangeListener listener;

    private FontStyleResolver(PageContext context) {
        this.context = context;
    }

    /**
     * Writes the four navigation font fields; a null field removes its key.
     */
    public static void saveFont(JSONObject json, FontStyle font) {
        KeyedFontStyle.saveFont(json, font, "nav");
    }

    public static FontStyleResolver create(PageContext context) {
        return new FontStyleResolver(context);
    }

    /**
     * Fields the style JSON does not set fall back to its page font, and so on to PageFont's
     * built-in values.
     */
    public static FontStyle resolve(JSONObject json) {
        return KeyedFontStyle.defaultFont(json, "nav");
    }

    /**
     * Does nothing when there is no host activity.
     */
    public FontStyleResolver show(ViewGroup parent) {
        AppCompatActivity activity = context.host.getHostActivity();
        if (activity == null) { return this; }

        // Inflated without attaching, then added to the parent explicitly on the next line.
        ViewGroup view = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.widget_font, parent, false);
        parent.addView(view);

        // Null fields mark values this level does not override.
        FontStyle overrideFont = new FontStyle(context.pageJson.optString("nav-font-typeface", null),
                context.pageJson.optString("nav-font-style", null),
                context.pageJson.optString("nav-font-size", null),
                context.pageJson.optString("nav-font-color", null));
        // The widget is not kept in a field; after show it is reached only through its listener.
        FontWidget fontWidget = new FontWidget(view, R.string.font, resolve(context.styleJson), context.host);
        fontWidget.setOverrides(overrideFont);
        fontWidget.setListener(new FontWidget.FontChangeListener() {
            @Override
            public void onFontChanged(FontStyle font) {
                // The listener field is read at each change, so setListener may be called before
                // or after show.
                if(FontStyleResolver.this.listener != null) {
                    FontStyleResolver.this.listener.onFontChanged(font);
                }
            }
        });

        return this;
    }

    public FontStyleResolver setListener(FontWidget.FontChangeListener listener) {
        this.listener = listener;
        return this;
    }
}
