/*
 * Static helpers write and resolve one prefixed font. An instance's show adds a FontWidget, taking
 * inherited values from the style JSON layered over the caller's default font, and overrides from
 * the page JSON. After show, observe registers the instance with a PageFont. Each update then
 * rebuilds the inherited values from the style JSON over PageFont's current font. Widget changes
 * go to the listener, and the self-type T keeps chained calls on the subclass.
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

/**
 * Editor of one font of the style screens, stored under the four keys "<prefix>-font-typeface",
 * "-style", "-size" and "-color" of a style JSON; the button, link and form font editors differ
 * only in the prefix and the label. It observes PageFont so the inherited values follow page font
 * edits.
 */
abstract class KeyedFontStyle<T extends KeyedFontStyle<T>> implements Observer {
    private final PageContext context;
    private final String prefix;
    private final int labelRes;
    /**
     * Set only by show; update relies on it being set.
     */
    private FontWidget widget;
    private FontWidget.FontChangeListener listener;

    KeyedFontStyle(PageContext context, String prefix, int labelRes) {
        this.context = context;
        this.prefix = prefix;
        this.labelRes = labelRes;
    }

    /**
     * Writes the four font fields; a null field removes its key. A JSONException is only printed.
     */
    static void saveFont(JSONObject json, FontStyle font, String prefix) {
        // The puts run in order, so a JSONException from one leaves the earlier keys written and
        // skips the rest.
        try {
            json.put(prefix + "-font-typeface", font.typeface);
            json.put(prefix + "-font-style", font.style);
            json.put(prefix + "-font-size", font.size);
            json.put(prefix + "-font-color", font.color);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each field is resolved on its own: the item's merge JSON first, then the given defaults.
     */
    static FontStyle resolve(PageEntry pageEntry, FontStyle defaultFont, String prefix) {
        // For example, if the item's merge JSON sets only button-font-size to 18, the result takes
        // size 18 and the other three fields from defaultFont.
        return read(pageEntry.getStyleMergeJson(), prefix, defaultFont);
    }

    /**
     * Fields the style JSON does not set fall back to its page font, and so on to PageFont's
     * built-in values.
     */
    static FontStyle defaultFont(JSONObject json, String prefix) {
        // Each key is looked up separately, so a style that sets only link-font-color keeps the
        // page font's typeface, style and size.
        return new FontStyle(StringUtils.optString(json, new String[]{prefix + "-font-typeface"}, PageFont.defaultTypeface(json)),
                StringUtils.optString(json, new String[]{prefix + "-font-style"}, PageFont.defaultStyle(json)),
                StringUtils.optString(json, new String[]{prefix + "-font-size"}, PageFont.defaultSize(json)),
                StringUtils.optString(json, new String[]{prefix + "-font-color"}, PageFont.defaultColor(json)));
    }

    // Fields the JSON does not set take the fallback's; a null fallback field marks "not set".
    private static FontStyle read(JSONObject json, String prefix, FontStyle fallback) {
        // optString returns the fallback for a missing key, so a field can be null only when the
        // fallback's field is null.
        return new FontStyle(json.optString(prefix + "-font-typeface", fallback.typeface),
                json.optString(prefix + "-font-style", fallback.style),
                json.optString(prefix + "-font-size", fallback.size),
                json.optString(prefix + "-font-color", fallback.color));
    }

    /**
     * defaultFont must not be null. With no activity, widget stays null and update would fail.
     */
    public T show(ViewGroup parent, FontStyle defaultFont) {

        AppCompatActivity activity = context.host.getHostActivity();
        if (activity == null) { return self(); }

        ViewGroup view = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.widget_font, parent, false);
        parent.addView(view);

        // Null fields mark values this level does not override.
        FontStyle overrideFont = read(context.pageJson, prefix, new FontStyle(null, null, null, null));
        // The inherited values are the style JSON's prefixed keys over defaultFont; update repeats
        // this merge with PageFont's current font in place of defaultFont.
        widget = new FontWidget(view, labelRes, read(context.styleJson, prefix, defaultFont), context.host);
        widget.setOverrides(overrideFont);
        widget.setListener(new FontWidget.FontChangeListener() {
            @Override
            public void onFontChanged(FontStyle font) {
                // The listener field is read at each change, so setListener may come before or
                // after show.
                if (KeyedFontStyle.this.listener != null) {
                    KeyedFontStyle.this.listener.onFontChanged(font);
                }
            }
        });

        return self();
    }

    public T setListener(FontWidget.FontChangeListener listener) {
        this.listener = listener;
        return self();
    }

    /**
     * Must be called after show, because update uses widget.
     */
    public T observe(Observable observable) {
        // Registration is unconditional; Observable ignores an observer that is already
        // registered.
        observable.addObserver(this);
        return self();
    }

    /**
     * Assumes the observable is a PageFont, so the cast fails for any other Observable.
     */
    @Override
    public void update(Observable o, Object arg) {
        PageFont pageFont = (PageFont) o;
        // Repeats the merge from show, with PageFont's current font as the fallback instead of the
        // caller's default.
        widget.setFont(read(context.styleJson, prefix, pageFont.getFont()));
    }

    @SuppressWarnings("unchecked")
    private T self() {
        // The unchecked cast holds because each subclass passes itself as T.
        return (T) this;
    }
}
