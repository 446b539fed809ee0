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
 * Editor for the button font. It observes PageFont so the inherited values follow page font
 * edits.
 */
public class ButtonFontDefaults implements Observer {
    private final PageContext context;
    private FontWidget widget;
    private FontWidget.FontChangeListener listener;

    private ButtonFontDefaults(PageContext context) {
        this.context = context;
    }

    /**
     * Writes the four button font fields; a null field removes its key. A JSONException is only
     * printed.
     */
    public static void saveFont(JSONObject json, FontStyle font) {
        try {
            json.put("button-font-typeface", font.typeface);
            json.put("button-font-style", font.style);
            json.put("button-font-size", font.size);
            json.put("button-font-color", font.color);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static ButtonFontDefaults create(PageContext context) {
        return new ButtonFontDefaults(context);
    }

    /**
     * Each field is resolved on its own: the item's merge JSON first, then the style defaults.
     */
    public static FontStyle readFontStyle(PageEntry pageEntry, JSONObject json) {
        JSONObject mergeJson = pageEntry.getStyleMergeJson();
        FontStyle defaultFont = getFont(json);
        return new FontStyle(mergeJson.optString("button-font-typeface", defaultFont.typeface),
                mergeJson.optString("button-font-style", defaultFont.style),
                mergeJson.optString("button-font-size", defaultFont.size),
                mergeJson.optString("button-font-color", defaultFont.color));
    }

    /**
     * Fields the style JSON does not set fall back to its page font, and so on to PageFont's
     * built-in values.
     */
    public static FontStyle getFont(JSONObject json) {
        return new FontStyle(StringUtils.optString(json, new String[]{"button-font-typeface"}, PageFont.defaultTypeface(json)),
                StringUtils.optString(json, new String[]{"button-font-style"}, PageFont.defaultStyle(json)),
                StringUtils.optString(json, new String[]{"button-font-size"}, PageFont.defaultSize(json)),
                StringUtils.optString(json, new String[]{"button-font-color"}, PageFont.defaultColor(json)));
    }

    // Fields the inherited style does not set fall back to the given page font.
    private FontStyle inheritedStyle(FontStyle defaultFont) {
        return new FontStyle(
                context.styleJson.optString("button-font-typeface", defaultFont.typeface),
                context.styleJson.optString("button-font-style", defaultFont.style),
                context.styleJson.optString("button-font-size", defaultFont.size),
                context.styleJson.optString("button-font-color", defaultFont.color));
    }

    /**
     * defaultFont must not be null. With no activity, widget stays null and update would fail.
     */
    public ButtonFontDefaults show(ViewGroup parent, FontStyle defaultFont) {

        AppCompatActivity activity = context.host.getHostActivity();
        if (activity == null) { return this; }

        ViewGroup view = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.widget_font, parent, false);
        parent.addView(view);

        // Null fields mark values this level does not override.
        FontStyle overrideFont = new FontStyle(context.pageJson.optString("button-font-typeface", null),
                context.pageJson.optString("button-font-style", null),
                context.pageJson.optString("button-font-size", null),
                context.pageJson.optString("button-font-color", null));
        widget = new FontWidget(view, R.string.font, inheritedStyle(defaultFont), context.host);
        widget.setOverrides(overrideFont);
        widget.setListener(new FontWidget.FontChangeListener() {
            @Override
            public void onFontChanged(FontStyle font) {
                if(ButtonFontDefaults.this.listener != null) {
                    ButtonFontDefaults.this.listener.onFontChanged(font);
                }
            }
        });

        return this;
    }

    public ButtonFontDefaults setListener(FontWidget.FontChangeListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Must be called after show, because update uses widget.
     */
    public ButtonFontDefaults observe(Observable observable) {
        observable.addObserver(this);
        return this;
    }

    /**
     * Assumes the observable is a PageFont, so the cast fails for any other Observable.
     */
    @Override
    public void update(Observable o, Object arg) {
        PageFont pageFont = (PageFont)o;
        widget.setFont(inheritedStyle(pageFont.getFont()));
    }
}
