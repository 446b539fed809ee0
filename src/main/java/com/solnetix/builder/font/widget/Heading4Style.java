/*
 * Edits and persists the level-four heading font, whose typeface, style, size and color are stored
 * under the text-h4-font-* keys. The static read methods take values from the page entry's merged
 * style, falling back to the style JSON and then to the page font's defaults, and saveStyle writes
 * all four. After create, show inflates a FontWidget that uses the style JSON and the page font as
 * its base and the page JSON as overrides. observe ties it to a PageFont, whose changes reach
 * update and rebuild the base, which requires show to have run first.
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
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class Heading4Style implements Observer {
    private final PageContext context;
    /**
     * Created in show alone. It is null until then, and also when the host has no activity.
     */
    private FontWidget widget;
    /**
     * Outer listener for widget edits. It is fetched per edit, so it can be set at any time
     * relative to show.
     */
    private FontWidget.FontChangeListener listener;

    private Heading4Style(PageContext context) {
        this.context = context;
    }

    /**
     * Writes the four fields under the h4 keys. A JSONException is printed and swallowed, and
     * later puts are skipped.
     */
    public static void saveStyle(JSONObject json, FontStyle style) {
        try {
            json.put("text-h4-font-typeface", style.typeface);
            json.put("text-h4-font-style", style.style);
            json.put("text-h4-font-size", style.size);
            json.put("text-h4-font-color", style.color);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static Heading4Style create(PageContext context) {
        return new Heading4Style(context);
    }

    /**
     * Resolved per field, so a page may override a subset. For example, a merged style with only
     * text-h4-font-style set keeps that style and takes the other three from the defaults.
     */
    public static FontStyle readStyle(PageEntry pageEntry, JSONObject json) {
        return new FontStyle(readTypeface(pageEntry, json), readFontStyle(pageEntry, json), readSize(pageEntry, json), readColor(pageEntry, json));
    }

    /**
     * Merged page style first, then defaultColor on the given JSON.
     */
    public static String readColor(PageEntry pageEntry, JSONObject json) {
        JSONObject mergeJson = pageEntry.getStyleMergeJson();
        String pageH4FontColor = mergeJson.optString("text-h4-font-color", null);
        if(pageH4FontColor != null) {
            return pageH4FontColor;
        }
        return defaultColor(json);
    }

    /**
     * Same chain as readStyle, minus the page entry.
     */
    public static FontStyle defaultStyle(JSONObject json) {
        return new FontStyle(defaultTypeface(json), defaultFontStyle(json), defaultSize(json), defaultColor(json));
    }

    /**
     * A null h4 color defers to PageFont.defaultColor: page-font-color in the same JSON, or
     * PageFont's literal.
     */
    public static String defaultColor(JSONObject json) {
        String defaultValue = StringUtils.optString(json, new String[]{"text-h4-font-color"}, null);
        if(defaultValue == null) {
            return PageFont.defaultColor(json);
        }
        return defaultValue;
    }

    /**
     * Size and style stop at the fixed values 18 and 700 instead of inheriting from the page font.
     */
    public static String defaultSize(JSONObject json) {
        return StringUtils.optString(json, new String[]{"text-h4-font-size"}, "18");
    }

    public static String defaultFontStyle(JSONObject json) {
        return StringUtils.optString(json, new String[]{"text-h4-font-style"}, "700");
    }

    /**
     * Typeface counterpart of defaultColor's page font fallback.
     */
    public static String defaultTypeface(JSONObject json) {
        String defaultValue = StringUtils.optString(json, new String[]{"text-h4-font-typeface"}, null);
        if(defaultValue == null) {
            return PageFont.defaultTypeface(json);
        }
        return defaultValue;
    }

    // Typeface and color fall back to the given page font.
    private FontStyle inheritedStyle(FontStyle defaultFont) {
        // Base under the page overrides, read from the style JSON. With no h4 keys and page font
        // typeface T and color C, it yields T, 700, 18 and C.
        return new FontStyle(
                context.styleJson.optString("text-h4-font-typeface", defaultFont.typeface),
                context.styleJson.optString("text-h4-font-style","700"),
                context.styleJson.optString("text-h4-font-size","18"),
                context.styleJson.optString("text-h4-font-color", defaultFont.color));
    }

    /**
     * Same precedence as readColor, ending at defaultSize.
     */
    public static String readSize(PageEntry pageEntry, JSONObject json) {
        JSONObject mergeJson = pageEntry.getStyleMergeJson();
        String pageH4FontSize = mergeJson.optString("text-h4-font-size", null);
        if(pageH4FontSize != null) {
            return pageH4FontSize;
        }
        return defaultSize(json);
    }

    public static String readFontStyle(PageEntry pageEntry, JSONObject json) {
        JSONObject mergeJson = pageEntry.getStyleMergeJson();
        String pageH4FontSize = mergeJson.optString("text-h4-font-style", null);
        if(pageH4FontSize != null) {
            return pageH4FontSize;
        }
        return defaultFontStyle(json);
    }

    /**
     * Same precedence as readColor, ending at defaultTypeface.
     */
    public static String readTypeface(PageEntry pageEntry, JSONObject json) {
        JSONObject mergeJson = pageEntry.getStyleMergeJson();
        String pageH4FontTypeface = mergeJson.optString("text-h4-font-typeface", null);
        if(pageH4FontTypeface != null) {
            return pageH4FontTypeface;
        }
        return defaultTypeface(json);
    }


    /**
     * Returns this for chaining. It exits before inflating when there is no host activity, so
     * widget stays null.
     */
    public Heading4Style show(ViewGroup parent, FontStyle defaultFont) {

        AppCompatActivity activity = context.host.getHostActivity();
        if (activity == null) { return this; }

        // Inflated unattached so the new view is returned, then added to parent explicitly.
        ViewGroup view = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.widget_font, parent, false);
        parent.addView(view);

        // Each field is null where the page JSON lacks the key.
        FontStyle overrideFont = new FontStyle(context.pageJson.optString("text-h4-font-typeface", null),
                context.pageJson.optString("text-h4-font-style", null),
                context.pageJson.optString("text-h4-font-size", null),
                context.pageJson.optString("text-h4-font-color", null));
        // The initial base comes from the page font argument. update later replaces it with the
        // live page font.
        widget = new FontWidget(view, R.string.title_h4, inheritedStyle(defaultFont), context.host);
        widget.setOverrides(overrideFont);
        // Passes widget edits on to the outer listener present at that moment.
        widget.setListener(new FontWidget.FontChangeListener() {
            @Override
            public void onFontChanged(FontStyle font) {
                if(Heading4Style.this.listener != null) {
                    Heading4Style.this.listener.onFontChanged(font);
                }
            }
        });

        return this;
    }

    public Heading4Style setListener(FontWidget.FontChangeListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Registers for notifications. update casts the source to PageFont, so the argument must be
     * one.
     */
    public Heading4Style observe(Observable observable) {
        observable.addObserver(this);
        return this;
    }

    @Override
    public void update(Observable o, Object arg) {
        // Rebuilds the base from the page font's current values. widget must have been set by
        // show.
        PageFont pageFont = (PageFont)o;
        widget.setFont(inheritedStyle(pageFont.getFont()));
    }
}
