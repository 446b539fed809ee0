/*
 * Edits and persists the base page font under the page-font-* keys, and publishes each edit to
 * observers such as the heading editors. The static read methods take each value from the page
 * entry's merged style, else from the given JSON, else from a literal; these literals also end the
 * heading editors' color and typeface fallbacks. show builds the editor, filling font from the
 * page JSON and defaultFont from the style JSON. getFont merges the two, so it and any
 * notification depend on show having run with an activity present.
 */
package com.solnetix.builder.font.widget;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.solnetix.builder.com.FontWidget;
import com.solnetix.builder.common.FontStyle;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.wb.R;

import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

public class PageFont extends Observable {
    private final PageContext context;
    /**
     * font holds the page's own values, any of which may be null, and each widget edit replaces
     * it. defaultFont holds the values resolved from the style JSON. Both are first set in show.
     */
    private FontStyle font, defaultFont;
    private FontWidget.FontChangeListener listener;

    private PageFont(PageContext context) {
        this.context = context;
    }

    /**
     * Writes the four page-font keys. A JSONException is printed and swallowed, so the puts after
     * the failing one are skipped.
     */
    public static void saveFont(JSONObject json, FontStyle font) {
        try {
            json.put("page-font-typeface", font.typeface);
            json.put("page-font-style", font.style);
            json.put("page-font-size", font.size);
            json.put("page-font-color", font.color);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static PageFont create(PageContext context) {
        return new PageFont(context);
    }

    /**
     * With an empty merged style and empty JSON, this yields the four literal defaults below.
     */
    public static FontStyle readFont(PageEntry pageEntry, JSONObject json) {
        return new FontStyle(readTypeface(pageEntry, json), readStyle(pageEntry, json), readSize(pageEntry, json), readColor(pageEntry, json));
    }

    public static String readColor(PageEntry pageEntry, JSONObject json) {
        JSONObject mergeJson = pageEntry.getStyleMergeJson();
        String pageFontColor = mergeJson.optString("page-font-color", null);
        if(pageFontColor != null) {
            return pageFontColor;
        }
        return defaultColor(json);
    }

    /**
     * These literals sit at the end of every fallback chain, including the heading editors' color
     * and typeface lookups.
     */
    public static String defaultColor(JSONObject json) {
        return StringUtils.optString(json, new String[]{"page-font-color"}, "#FF000000");
    }

    public static String defaultSize(JSONObject json) {
        return StringUtils.optString(json, new String[]{"page-font-size"}, "16");
    }

    public static String defaultStyle(JSONObject json) {
        return StringUtils.optString(json, new String[]{"page-font-style"}, "400");
    }

    public static String defaultTypeface(JSONObject json) {
        return StringUtils.optString(json, new String[]{"page-font-typeface"}, "Roboto");
    }

    public static String readSize(PageEntry pageEntry, JSONObject json) {
        JSONObject mergeJson = pageEntry.getStyleMergeJson();
        String pageFontSize = mergeJson.optString("page-font-size", null);
        if(pageFontSize != null) {
            return pageFontSize;
        }
        return defaultSize(json);
    }

    public static String readStyle(PageEntry pageEntry, JSONObject json) {
        JSONObject mergeJson = pageEntry.getStyleMergeJson();
        String pageFontStyle = mergeJson.optString("page-font-style", null);
        if(pageFontStyle != null) {
            return pageFontStyle;
        }
        return defaultStyle(json);
    }

    public static String readTypeface(PageEntry pageEntry, JSONObject json) {
        JSONObject mergeJson = pageEntry.getStyleMergeJson();
        String pageFontTypeface = mergeJson.optString("page-font-typeface", null);
        if(pageFontTypeface != null) {
            return pageFontTypeface;
        }
        return defaultTypeface(json);
    }

    /**
     * Only the widget callback in show calls this, which keeps getFont and the observers in step
     * with the editor.
     */
    private void setFont(FontStyle font) {
        this.font = font;
    }

    public PageFont show(ViewGroup parent) {
        AppCompatActivity activity = context.host.getHostActivity();
        if (activity == null) { return this; }

        ViewGroup view = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.widget_font, parent, false);
        parent.addView(view);

        // Null fields mark values the page does not set itself; getFont fills them from
        // defaultFont.
        font = new FontStyle(context.pageJson.optString("page-font-typeface", null),
                context.pageJson.optString("page-font-style", null),
                context.pageJson.optString("page-font-size", null),
                context.pageJson.optString("page-font-color", null));

        // Built from the style JSON alone, so it is the base the widget shows beneath the page's
        // own values.
        defaultFont = new FontStyle(defaultTypeface(context.styleJson), defaultStyle(context.styleJson), defaultSize(context.styleJson), defaultColor(context.styleJson));
        FontWidget fontWidget = new FontWidget(view, R.string.font, defaultFont, context.host);
        fontWidget.setOverrides(font);
        fontWidget.setListener(new FontWidget.FontChangeListener() {
            @Override
            public void onFontChanged(FontStyle font) {
                // Order matters. font is stored first so observers calling getFont see the new
                // value, and setChanged is required because Observable.notifyObservers does
                // nothing unless the changed flag is set.
                PageFont.this.setFont(font);
                setChanged();
                notifyObservers();

                // The outer listener is told after the observers.
                if(PageFont.this.listener != null) {
                    PageFont.this.listener.onFontChanged(font);
                }
            }
        });

        return this;
    }

    // Each unset page value falls back to the style default.
    public FontStyle getFont() {
        // For example, page values of a null typeface and size 18, over style defaults Roboto and
        // 16, give typeface Roboto and size 18.
        return new FontStyle(font.typeface != null ? font.typeface : defaultFont.typeface,
                font.style != null ? font.style : defaultFont.style,
                font.size != null ? font.size : defaultFont.size,
                font.color != null ? font.color : defaultFont.color);
    }

    public PageFont setListener(FontWidget.FontChangeListener listener) {
        this.listener = listener;
        return this;
    }
}
